/*
 * Wraps an I/O failure as an export exception tagged IO_EXCEPTION, with or without an explicit
 * message.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportIOException extends ExportException {

	private static final long serialVersionUID = -8426142579793369529L;

	public ExportIOException(Exception e) {
		super(e, ExportErrorCode.IO_EXCEPTION);
	}
	
	public ExportIOException(String message, Exception e) {
		super(message, e, ExportErrorCode.IO_EXCEPTION);
	}
	
}
