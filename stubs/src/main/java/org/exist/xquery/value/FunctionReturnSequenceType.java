// Stand-in for the eXist-db 2.0 API (not served): the described result of an XQuery function.
package org.exist.xquery.value;

public class FunctionReturnSequenceType extends SequenceType {

	protected String description;

	public FunctionReturnSequenceType(int primaryType, int cardinality, String description) {
		super(primaryType, cardinality);
		this.description = description;
	}
}
