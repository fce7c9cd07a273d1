/*
 * Wraps a cause as a parse failure with sub code 300, full code 2030300.
 */
package com.dornemex.abi.data.exception.file;

import com.dornemex.abi.data.exception.AbstractFileSourceException;

/**
 * 文件解析出错异常.
 * <p>
 * 
 */
public class FileSourceFileParseException extends AbstractFileSourceException {

	private static final long serialVersionUID = 1040232923555732042L;

	public FileSourceFileParseException(Throwable e) {
		// Copies the cause's message, so a null cause fails here; the other constructor takes an
		// explicit message.
		super(e.getMessage(), e, ErrorCode.FILE_PARSE);
	}

	public FileSourceFileParseException(String msg, Throwable e) {
		super(msg, e, ErrorCode.FILE_PARSE);
	}
}
