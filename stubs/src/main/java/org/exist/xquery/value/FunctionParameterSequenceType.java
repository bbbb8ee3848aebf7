// Stand-in for the eXist-db 2.0 API (not served): a named and described argument of an XQuery
// function.
package org.exist.xquery.value;

public class FunctionParameterSequenceType extends FunctionReturnSequenceType {

	protected String name;

	public FunctionParameterSequenceType(String name, int primaryType, int cardinality, String description) {
		super(primaryType, cardinality, description);
		this.name = name;
	}
}
