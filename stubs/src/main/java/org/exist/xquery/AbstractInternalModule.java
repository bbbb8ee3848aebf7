// Stand-in for the eXist-db 2.0 API (not served): an XQuery function module written in Java, which
// the database loads by its class name.
package org.exist.xquery;

import java.util.List;
import java.util.Map;

import org.exist.dom.QName;

public abstract class AbstractInternalModule {

	protected FunctionDef[] functions;

	public AbstractInternalModule(FunctionDef[] functions, Map<String, List<? extends Object>> parameters) {
		// Parameters are dropped here; eXist-db keeps them for the module.
		this.functions = functions;
	}

	public abstract String getNamespaceURI();

	public abstract String getDefaultPrefix();

	public abstract String getDescription();

	public abstract String getReleaseVersion();

	/**
	 * The function of that name and number of arguments, or null.
	 */
	public FunctionDef getFunctionDef(QName name, int arity) {
		for (FunctionDef function : functions) {
			if (function.getSignature().getName().equals(name) && function.getSignature().getArgumentCount() == arity) {
				return function;
			}
		}
		return null;
	}
}
