/*
 * Defines the module's own XQuery error codes as ErrorCodes.ErrorCode objects. CorrectionFunctions
 * raises RBCOEX0001 for a resource missing from a collection, RBCOEX0002 for a non-XML resource,
 * and RBCOEX0003 when closing a collection fails.
 */
package org.bratavia.rebind.exist.module;

import org.exist.xquery.ErrorCodes;

public class ReBiNDErrorCode extends ErrorCodes.ErrorCode {

	public ReBiNDErrorCode(String code, String description) {
		super(code, description);
	}

	public static ErrorCodes.ErrorCode RBCOEX0001 = new ReBiNDErrorCode("RBCOEX0001",
			"Resource not found.");

	public static ErrorCodes.ErrorCode RBCOEX0002 = new ReBiNDErrorCode("RBCOEX0002",
			"Wrong resource type.");

	public static ErrorCodes.ErrorCode RBCOEX0003 = new ReBiNDErrorCode("RBCOEX0003",
			"Can not close collection.");

	public static ErrorCodes.ErrorCode RBCOEX0004 = new ReBiNDErrorCode("RBCOEX0004",
			"Insufficient rights.");

}
