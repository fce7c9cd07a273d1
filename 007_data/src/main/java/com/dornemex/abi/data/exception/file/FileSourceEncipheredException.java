/*
 * Signals an enciphered file that cannot be opened, using sub code 500, full code 2030500.
 */
package com.dornemex.abi.data.exception.file;

import com.dornemex.abi.data.exception.AbstractFileSourceException;

/**
 * 加密文件无法打开异常.
 * <p>
 * 
 */
public class FileSourceEncipheredException extends AbstractFileSourceException {

	private static final long serialVersionUID = 1040232923555732042L;

	public FileSourceEncipheredException(String fileName) {
		// The file name serves as the exception message.
		super(fileName, ErrorCode.ENCIPHERED);
	}

	/**
	 * Returns true unconditionally, for every instance.
	 */
	public boolean isExpectedStatus(){
		return true;
	}
}
