package org.bratavia.rebind.exist.module;

import java.util.Objects;

import org.bratavia.rebind.correction.StorageLocation;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Identifies a database resource by its parent collection name and document id. Two locations are
 * equal when both values match.
 */
public class XMLdbStorageLocation implements StorageLocation {

	protected String location;
	protected String name;

	/**
	 * 
	 * Constructor: This method creates a new Storage Location object from the
	 * parent collection name and the document id of the given resource.
	 * 
	 * @param resource
	 *            the xmldb resource to be located
	 */
	public XMLdbStorageLocation(XMLResource resource) {
		try {
			this.location = resource.getParentCollection().getName();
		} catch (XMLDBException e) {
			e.printStackTrace();
			// Falls back to "/db" if the parent collection cannot be read. The name stays null if
			// the document id cannot be read.
			this.location = "/db";
		}
		try {
			this.name = resource.getDocumentId();
		} catch (XMLDBException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getLocation() {
		return this.location;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {

		// Compares against any StorageLocation implementation, not only this class.
		if (obj instanceof StorageLocation) {
			StorageLocation other = (StorageLocation) obj;

			if (Objects.equals(other.getName(), this.name)
					&& Objects.equals(other.getLocation(), this.location))
				return true;

		}

		return false;
	}

}
