// Stand-in for the eXist-db 2.0 API (not served): a document stored in a collection.
package org.exist.dom;

import org.exist.collections.Collection;
import org.exist.xmldb.XmldbURI;

public class DocumentImpl {

	public static final byte XML_FILE = 0;
	public static final byte BINARY_FILE = 1;

	protected Collection collection;
	protected String fileName;

	public DocumentImpl(Collection collection, String fileName) {
		this.collection = collection;
		this.fileName = fileName;
	}

	public Collection getCollection() {
		return collection;
	}

	/**
	 * XML_FILE for a .xml resource; the database stores every other resource as binary.
	 */
	public byte getResourceType() {
		// Taken from the name here; eXist-db records it on storing.
		return fileName.endsWith(".xml") ? XML_FILE : BINARY_FILE;
	}

	public XmldbURI getFileURI() {
		return new XmldbURI(fileName);
	}

	public XmldbURI getURI() {
		return new XmldbURI(collection.getURI() + "/" + fileName);
	}

	public String getBaseURI() {
		return getURI().toString();
	}

	@Override
	public String toString() {
		return getBaseURI();
	}
}
