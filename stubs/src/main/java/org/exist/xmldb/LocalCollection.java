// Stand-in for the eXist-db 2.0 API (not served): a collection opened by code that runs inside the
// database. Collection /db/a/b is the folder <data folder>/db/a/b, and each resource a file in it.
package org.exist.xmldb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.exist.security.Subject;
import org.exist.security.xacml.AccessContext;
import org.exist.storage.BrokerPool;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;

public class LocalCollection implements Collection {

	protected XmldbURI uri;
	protected File folder;
	protected Properties properties = new Properties();

	/**
	 * Opens an existing collection; XMLDBException where its folder is missing.
	 */
	public LocalCollection(Subject user, BrokerPool pool, XmldbURI uri, AccessContext accessContext) throws XMLDBException {
		this.uri = uri;
		folder = new File(pool.getDataFolder(), uri.toString());
		if (!folder.isDirectory()) {
			throw new XMLDBException(ErrorCodes.NO_SUCH_COLLECTION, "Collection '" + uri + "' not found");
		}
	}

	protected File getFile(String id) {
		return new File(folder, id);
	}

	@Override
	public String getName() {
		return uri.toString();
	}

	@Override
	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	@Override
	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	@Override
	public String[] listResources() {
		List<String> names = new ArrayList<String>();
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				names.add(file.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The stored resource of that name, or null.
	 */
	@Override
	public Resource getResource(String id) {
		return getFile(id).isFile() ? new LocalXMLResource(this, id) : null;
	}

	/**
	 * A new resource, stored once storeResource is called with it.
	 */
	@Override
	public Resource createResource(String id, String type) {
		// Type is ignored here and every resource is XML, whereas eXist-db makes a binary resource
		// for "BinaryResource".
		return new LocalXMLResource(this, id);
	}

	@Override
	public void storeResource(Resource resource) throws XMLDBException {
		((LocalXMLResource) resource).store();
	}

	/**
	 * Nothing to release: every store is written at once.
	 */
	@Override
	public void close() {
	}

	/**
	 * This and every method below throw in this stub; eXist-db implements them.
	 */
	@Override
	public Service[] getServices() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public Service getService(String name, String version) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public Collection getParentCollection() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public int getChildCollectionCount() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public String[] listChildCollections() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public Collection getChildCollection(String name) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public int getResourceCount() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public void removeResource(Resource resource) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public String createId() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	@Override
	public boolean isOpen() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}
}
