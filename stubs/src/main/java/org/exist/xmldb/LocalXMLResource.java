// Stand-in for the eXist-db 2.0 API (not served): an XML resource of a LocalCollection, kept in the
// file of its name in the collection's folder.
package org.exist.xmldb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXNotSupportedException;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class LocalXMLResource implements XMLResource, EXistResource {

	protected LocalCollection collection;
	protected String id;
	/** New content, a String or a File; null while the stored file holds it. */
	protected Object content;

	public LocalXMLResource(LocalCollection collection, String id) {
		this.collection = collection;
		this.id = id;
	}

	@Override
	public Collection getParentCollection() {
		return collection;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDocumentId() {
		return id;
	}

	@Override
	public String getResourceType() {
		return RESOURCE_TYPE;
	}

	@Override
	public Object getContent() throws XMLDBException {
		if (content instanceof String) {
			return content;
		}
		File file = content == null ? collection.getFile(id) : (File) content;
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Can not read '" + file + "'", e);
		}
	}

	@Override
	public void setContent(Object value) {
		content = value;
	}

	protected void store() throws XMLDBException {
		File file = collection.getFile(id);
		try {
			Files.write(file.toPath(), getContent().toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new XMLDBException(ErrorCodes.INVALID_RESOURCE, "Can not write '" + file + "'", e);
		}
	}

	@Override
	public void freeResources() {
		content = null;
	}

	/**
	 * Always throws NOT_IMPLEMENTED in this stub, unlike eXist-db, whose LocalXMLResource returns
	 * the stored content as a DOM node.
	 */
	@Override
	public Node getContentAsDOM() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public void setContentAsDOM(Node node) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	/**
	 * Throws here instead of sending the content to the handler as SAX events, as eXist-db does.
	 */
	@Override
	public void getContentAsSAX(ContentHandler handler) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public ContentHandler setContentAsSAX() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public void setSAXFeature(String feature, boolean value) throws SAXNotSupportedException {
		throw new SAXNotSupportedException(feature);
	}

	@Override
	public boolean getSAXFeature(String feature) throws SAXNotSupportedException {
		throw new SAXNotSupportedException(feature);
	}
}
