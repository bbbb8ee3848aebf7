// Stand-in for the eXist-db 2.0 API (not served): the path of a collection or resource, as /db/a/b.
package org.exist.xmldb;

public class XmldbURI {

	protected String path;

	public XmldbURI(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return path;
	}
}
