/*
 * Reports an image type the export cannot handle, under code UNSUPPORTED_IMAGE_TYPE_EXCEPTION
 * (700), with a caller-supplied message.
 */
package com.dornemex.abi.export.common.exception;

import com.dornemex.abi.core.exception.ExportException;

public class ExportUnsupportedImageTypeException extends ExportException {

	private static final long serialVersionUID = 1459544041516315069L;

	public ExportUnsupportedImageTypeException(String message) {
		super(message, ExportErrorCode.UNSUPPORTED_IMAGE_TYPE_EXCEPTION);
	}
	
}
