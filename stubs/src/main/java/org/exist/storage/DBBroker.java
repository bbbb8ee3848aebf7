// Stand-in for the eXist-db 2.0 API (not served): a connection to the database.
package org.exist.storage;

public class DBBroker {

	protected BrokerPool pool;

	public DBBroker(BrokerPool pool) {
		this.pool = pool;
	}

	public BrokerPool getBrokerPool() {
		return pool;
	}
}
