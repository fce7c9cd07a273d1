/*
 * Wraps a cause as a file access failure with sub code 200, full code 2030200, and lets subclasses
 * choose their own code.
 */
package com.dornemex.abi.data.exception.file;

import com.dornemex.abi.data.exception.AbstractFileSourceException;

/**
 * 文件读取异常
 * <p>
 * 
 */
public class FileSourceFileAccessException extends AbstractFileSourceException {

	private static final long serialVersionUID = 1040232923555732042L;

	public FileSourceFileAccessException(Throwable e) {
		super(e.getMessage(), e, ErrorCode.FILE_ACCESS);
	}

	/**
	 * Lets subclasses keep this type while supplying a different sub code.
	 */
	protected FileSourceFileAccessException(String message, Throwable e,
			int subErrorCode) {
		super(message, e, subErrorCode);
	}
}
