/*
 * Signals a script execution failure with code SCRIPT_EXCEPTION, built either from a message alone
 * or from a message plus its cause.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportJavaScriptException extends ExportException {

	private static final long serialVersionUID = 8971681896815569759L;

	public ExportJavaScriptException(String message) {
		super(message, ExportErrorCode.SCRIPT_EXCEPTION);
	}
	
	public ExportJavaScriptException(Throwable cause, String message) {
		super(message, cause, ExportErrorCode.SCRIPT_EXCEPTION);
	}
}
