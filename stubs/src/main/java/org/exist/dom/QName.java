// Stand-in for the eXist-db 2.0 API (not served): a qualified name of an XQuery function.
package org.exist.dom;

public class QName {

	protected String localName;
	protected String namespaceURI;
	protected String prefix;

	public QName(String localName, String namespaceURI, String prefix) {
		this.localName = localName;
		this.namespaceURI = namespaceURI;
		this.prefix = prefix;
	}

	public String getLocalName() {
		return localName;
	}

	/**
	 * Names are equal by namespace and local name; the prefix does not count.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof QName) {
			QName other = (QName) obj;
			return localName.equals(other.localName) && namespaceURI.equals(other.namespaceURI);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return (namespaceURI + "}" + localName).hashCode();
	}
}
