// Stand-in for the eXist-db 2.0 API (not served): the name and the arguments of an XQuery function.
package org.exist.xquery;

import org.exist.dom.QName;
import org.exist.xquery.value.SequenceType;

public class FunctionSignature {

	protected QName name;
	protected SequenceType[] arguments;

	public FunctionSignature(QName name, String description, SequenceType[] arguments, SequenceType returnType) {
		// Drops description and return type, unlike eXist-db.
		this.name = name;
		this.arguments = arguments;
	}

	public QName getName() {
		return name;
	}

	public int getArgumentCount() {
		return arguments.length;
	}
}
