// Stand-in for the eXist-db 2.0 API (not served): where a database access comes from.
package org.exist.security.xacml;

public enum AccessContext {
	XQUERY
}
