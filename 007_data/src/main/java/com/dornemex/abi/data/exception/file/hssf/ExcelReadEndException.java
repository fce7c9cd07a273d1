/*
 * A plain HSSFUserException subtype, with no extra state, that the HSSF reading code can throw.
 */
package com.dornemex.abi.data.exception.file.hssf;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

/**
 * 该异常用于打断HSSF读取Excel文件的进程.
 * <p>
 * 
 */
public class ExcelReadEndException extends HSSFUserException {
	private static final long serialVersionUID = 5363737892270871185L;

	/**
	 * The no-argument form carries no cause or message.
	 */
	public ExcelReadEndException(){}
	
	public ExcelReadEndException(Throwable throwable) {
		super(throwable);
	}
}
