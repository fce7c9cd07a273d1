/*
 * Reports that the column limit was reached, under code TOO_MUCH_COL, with or without a message.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportTooMuchColsException extends ExportException {
	
	private static final long serialVersionUID = -7771652034732313705L;

	public ExportTooMuchColsException() {
		super(ExportErrorCode.TOO_MUCH_COL);
	}
	
	public ExportTooMuchColsException(String message) {
		super(message, ExportErrorCode.TOO_MUCH_COL);
	}
	
	/**
	 * Returns true; the row-limit exception is the only other class here that overrides this.
	 */
	@Override
	public boolean isExpectedStatus() {
		return true;
	}
	
}
