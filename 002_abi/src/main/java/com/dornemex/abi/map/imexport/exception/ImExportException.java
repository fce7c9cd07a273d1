/*
 * Base exception for map import and export, adding an integer error code to the system exception
 * type. The public constructor only wraps a cause and gives it the general import/export code; the
 * protected constructors let subclasses supply their own code.
 */
package com.dornemex.abi.map.imexport.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * 
 * <pre>
 * Description: 导入/导出
 * </pre>
 */
public class ImExportException extends AbstractSystemException {
	private static final long serialVersionUID = 6015417302547002743L;
	
	public ImExportException(Throwable e) {
		super(e, ErrorCode.IMEXPORT_MAP_EXCEPTION);
	}
	
	protected ImExportException(String message, Throwable cause,int errorCode) {
		super(message, cause, errorCode);
	}

	protected ImExportException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected ImExportException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	protected ImExportException(int errorCode) {
		super(errorCode);
	}
}
