// Stand-in for the eXist-db 2.0 API (not served): an XQuery sequence of items.
package org.exist.xquery.value;

import org.exist.xquery.XPathException;

public interface Sequence {

	public Item itemAt(int pos);

	public int getItemCount();

	public String getStringValue() throws XPathException;
}
