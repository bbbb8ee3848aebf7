// Stand-in for the eXist-db 2.0 API (not served): the types of XQuery values.
package org.exist.xquery.value;

public class Type {

	public static final int STRING = 22;
	public static final int BOOLEAN = 23;
	public static final int DOCUMENT = 6;
}
