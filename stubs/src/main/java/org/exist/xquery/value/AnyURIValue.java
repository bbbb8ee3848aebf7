// Stand-in for the eXist-db 2.0 API (not served): an xs:anyURI.
package org.exist.xquery.value;

import java.net.URI;
import java.net.URISyntaxException;

import org.exist.xmldb.XmldbURI;
import org.exist.xquery.ErrorCodes;
import org.exist.xquery.XPathException;

public class AnyURIValue {

	protected URI uri;

	public AnyURIValue(String uri) throws XPathException {
		try {
			this.uri = new URI(uri);
		} catch (URISyntaxException e) {
			throw new XPathException(null, ErrorCodes.FORG0001, "'" + uri + "' is no URI: " + e.getMessage());
		}
	}

	public XmldbURI toXmldbURI() {
		return new XmldbURI(uri.toString());
	}
}
