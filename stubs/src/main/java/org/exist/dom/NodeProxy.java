// Stand-in for the eXist-db 2.0 API (not served): the node of a stored document, as an XQuery item.
package org.exist.dom;

import org.exist.xquery.ErrorCodes;
import org.exist.xquery.XPathException;
import org.exist.xquery.value.Item;
import org.exist.xquery.value.Sequence;

public class NodeProxy implements Item, Sequence {

	protected DocumentImpl document;

	public NodeProxy(DocumentImpl document) {
		this.document = document;
	}

	public DocumentImpl getDocument() {
		return document;
	}

	public DocumentImpl getDocumentAt(int pos) {
		return document;
	}

	@Override
	public Item itemAt(int pos) {
		return this;
	}

	@Override
	public int getItemCount() {
		return 1;
	}

	@Override
	public String getStringValue() throws XPathException {
		// Throws here; eXist-db returns the node's string value.
		throw new XPathException(null, new ErrorCodes.ErrorCode("NOT_IMPLEMENTED", "Not implemented by this stand-in."), "the string value of " + document);
	}
}
