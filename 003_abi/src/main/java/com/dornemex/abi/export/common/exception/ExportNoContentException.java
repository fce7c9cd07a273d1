/*
 * Signals an export with no content, reported under code NO_CONTENT (300) with a caller-supplied
 * message.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportNoContentException extends ExportException {

	private static final long serialVersionUID = -3584199763122806498L;

	public ExportNoContentException(String message) {
		super(message, ExportErrorCode.NO_CONTENT);
	}

}
