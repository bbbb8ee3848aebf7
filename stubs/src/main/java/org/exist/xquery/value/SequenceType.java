// Stand-in for the eXist-db 2.0 API (not served): the type and cardinality of an argument or result.
package org.exist.xquery.value;

public class SequenceType {

	protected int primaryType;
	protected int cardinality;

	public SequenceType(int primaryType, int cardinality) {
		this.primaryType = primaryType;
		this.cardinality = cardinality;
	}
}
