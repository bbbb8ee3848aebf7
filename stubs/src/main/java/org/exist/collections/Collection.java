// Stand-in for the eXist-db 2.0 API (not served): a collection of the database, named by its path.
package org.exist.collections;

import org.exist.xmldb.XmldbURI;

public class Collection {

	protected XmldbURI uri;

	public Collection(XmldbURI uri) {
		this.uri = uri;
	}

	public XmldbURI getURI() {
		return uri;
	}
}
