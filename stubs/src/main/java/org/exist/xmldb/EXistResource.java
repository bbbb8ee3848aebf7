// Stand-in for the eXist-db 2.0 API (not served): a database resource that holds content in memory.
package org.exist.xmldb;

import org.xmldb.api.base.XMLDBException;

public interface EXistResource {

	public void freeResources() throws XMLDBException;
}
