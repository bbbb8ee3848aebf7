// Stand-in for the eXist-db 2.0 API (not served): how many items an argument or a result holds.
package org.exist.xquery;

public class Cardinality {

	public static final int ZERO_OR_ONE = 1;
	public static final int EXACTLY_ONE = 2;
}
