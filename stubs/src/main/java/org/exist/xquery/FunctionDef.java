// Stand-in for the eXist-db 2.0 API (not served): a function signature and the class implementing it.
package org.exist.xquery;

public class FunctionDef {

	protected FunctionSignature signature;
	protected Class<? extends BasicFunction> implementingClass;

	public FunctionDef(FunctionSignature signature, Class<? extends BasicFunction> implementingClass) {
		this.signature = signature;
		this.implementingClass = implementingClass;
	}

	public FunctionSignature getSignature() {
		return signature;
	}

	public Class<? extends BasicFunction> getImplementingClass() {
		return implementingClass;
	}
}
