/*
 * Wraps a cause as a file-source error with code FILE_NOT_FOUND and uses the cause's message as
 * its own.
 */
package com.dornemex.abi.data.exception.file.qs;

import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.file.ErrorCode;

/**
 * 轻分析文件未找到。
 */
public class QSFileNotFoundException extends AbstractFileSourceException {

	private static final long serialVersionUID = 1L;

	public QSFileNotFoundException(Throwable e) {
		// e must be non-null, since its message is read; that message may itself be null.
		super(e.getMessage(), e, ErrorCode.FILE_NOT_FOUND);
	}
}
