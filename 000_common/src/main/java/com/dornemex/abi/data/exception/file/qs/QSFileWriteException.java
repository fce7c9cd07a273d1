/*
 * Wraps a cause as a file-source error with code FILE_WRITE and uses the cause's message as its
 * own.
 */
package com.dornemex.abi.data.exception.file.qs;

import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.file.ErrorCode;

/**
 * 轻分析文件写入（准备读取）出错。
 */
public class QSFileWriteException extends AbstractFileSourceException {

	private static final long serialVersionUID = 1L;

	public QSFileWriteException(Throwable e) {
		// e must be non-null, since its message is read; that message may itself be null.
		super(e.getMessage(), e, ErrorCode.FILE_WRITE);
	}
}
