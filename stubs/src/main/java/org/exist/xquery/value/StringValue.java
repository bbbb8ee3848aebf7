// Stand-in for the eXist-db 2.0 API (not served): an xs:string.
package org.exist.xquery.value;

public class StringValue extends AtomicValue {

	protected String value;

	public StringValue(String value) {
		this.value = value;
	}

	@Override
	public String getStringValue() {
		return value;
	}
}
