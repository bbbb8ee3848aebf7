// Stand-in for the eXist-db 2.0 API (not served): the error that an XQuery function raises.
package org.exist.xquery;

public class XPathException extends Exception {

	private static final long serialVersionUID = 1L;

	protected ErrorCodes.ErrorCode errorCode;

	/**
	 * The function that raised the error may be null.
	 */
	public XPathException(BasicFunction function, ErrorCodes.ErrorCode errorCode, String message) {
		super(errorCode.code + " " + message);
		this.errorCode = errorCode;
	}

	public ErrorCodes.ErrorCode getErrorCode() {
		return errorCode;
	}
}
