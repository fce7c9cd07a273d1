/*
 * Reports that the row limit was reached, under code TOO_MUCH_ROW, with a message.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportTooMuchRowsException extends ExportException {

	private static final long serialVersionUID = -2775386194058525494L;
	
	public ExportTooMuchRowsException(String message) {
		super(message, ExportErrorCode.TOO_MUCH_ROW);
	}
	
	/**
	 * Marks this case as an expected status, as the column-limit exception does.
	 */
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
	
}
