// Stand-in for the eXist-db 2.0 API (not served): an XQuery function written in Java.
package org.exist.xquery;

import org.exist.xquery.value.Sequence;

public abstract class BasicFunction {

	protected XQueryContext context;
	protected FunctionSignature signature;

	public BasicFunction(XQueryContext context, FunctionSignature signature) {
		this.context = context;
		this.signature = signature;
	}

	public FunctionSignature getSignature() {
		return signature;
	}

	public abstract Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException;
}
