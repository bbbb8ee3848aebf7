// Stand-in for the eXist-db 2.0 API (not served): one item of an XQuery sequence.
package org.exist.xquery.value;

import org.exist.xquery.XPathException;

public interface Item {

	public String getStringValue() throws XPathException;
}
