// Stand-in for the eXist-db 2.0 API (not served): the context of a running query, with its
// database connection and user.
package org.exist.xquery;

import org.exist.security.Subject;
import org.exist.security.xacml.AccessContext;
import org.exist.storage.BrokerPool;
import org.exist.storage.DBBroker;

public class XQueryContext {

	protected DBBroker broker;
	protected Subject subject = new Subject();

	public XQueryContext(BrokerPool pool) {
		broker = new DBBroker(pool);
	}

	public DBBroker getBroker() {
		return broker;
	}

	public Subject getSubject() {
		return subject;
	}

	public AccessContext getAccessContext() {
		return AccessContext.XQUERY;
	}
}
