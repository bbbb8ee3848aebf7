// Stand-in for the eXist-db 2.0 API (not served): the error codes of an XPathException.
package org.exist.xquery;

public class ErrorCodes {

	public static final ErrorCode FORG0001 = new ErrorCode("FORG0001", "Invalid value for cast/constructor.");

	public static class ErrorCode {

		protected String code;
		protected String description;

		public ErrorCode(String code, String description) {
			this.code = code;
			this.description = description;
		}

		@Override
		public String toString() {
			return code + " " + description;
		}
	}

	/**
	 * The error code of a Java exception, named by its class.
	 */
	public static class JavaErrorCode extends ErrorCode {

		public JavaErrorCode(Throwable throwable) {
			super(throwable.getClass().getName(), throwable.getMessage());
		}
	}
}
