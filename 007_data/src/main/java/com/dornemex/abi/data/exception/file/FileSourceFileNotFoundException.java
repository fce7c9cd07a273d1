/*
 * Still catchable as FileSourceFileAccessException, but its code becomes 2030100, not 2030200.
 */
package com.dornemex.abi.data.exception.file;

import java.io.FileNotFoundException;

/**
 * 文件不存在异常
 * <p>
 *
 */
public class FileSourceFileNotFoundException extends FileSourceFileAccessException {

	private static final long serialVersionUID = 1040232923555732042L;

	public FileSourceFileNotFoundException(FileNotFoundException e) {
		// Reuses the cause's message; the cause must not be null.
		super(e.getMessage(), e, ErrorCode.FILE_NOT_FOUND);
	}
}
