// Stand-in for the eXist-db 2.0 API (not served): an xs:boolean.
package org.exist.xquery.value;

public class BooleanValue extends AtomicValue {

	protected boolean value;

	public BooleanValue(boolean value) {
		this.value = value;
	}

	@Override
	public String getStringValue() {
		return Boolean.toString(value);
	}
}
