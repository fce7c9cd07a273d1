/*
 * Wraps a font failure as an export exception carrying code FONT_EXCEPTION.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportFontException extends ExportException {
	
	private static final long serialVersionUID = -6333544931837080474L;

	/**
	 * Takes the cause before the message, the reverse of the order passed to the base.
	 */
	public ExportFontException(Throwable cause, String message) {
		super(message, cause, ExportErrorCode.FONT_EXCEPTION);
	}
	
}
