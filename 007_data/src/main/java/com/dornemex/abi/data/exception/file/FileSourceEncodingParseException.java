/*
 * Wraps a cause as an encoding failure with sub code 400, full code 2030400.
 */
package com.dornemex.abi.data.exception.file;

import com.dornemex.abi.data.exception.AbstractFileSourceException;

/**
 * 文件编码解析出错异常.
 * <p>
 * 
 */
public class FileSourceEncodingParseException extends AbstractFileSourceException {

	private static final long serialVersionUID = 1040232923555732042L;

	public FileSourceEncodingParseException(Throwable e) {
		// The cause must not be null, since its message is read while building the arguments.
		super(e.getMessage(), e, ErrorCode.ENCODING_PARSE);
	}
}
