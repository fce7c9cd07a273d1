/*
 * Import/export exception for a missing file; its only constructor takes the cause before the
 * message and always applies the missing-file error code.
 */
package com.dornemex.abi.map.imexport.exception;

/**
 * 
 * <pre>
 * Description: 文件未找到异常
 * </pre>
 */

public class FileNotFoundException extends ImExportException {

	private static final long serialVersionUID = -2063634257534834111L;
	
	public FileNotFoundException(Throwable cause,String message) {
		super(message, cause,ErrorCode.FILE_NOT_FOUND_EXCEPTION);
	}
	
}
