/*
 * Integer error codes that this package's exceptions pass to their base class, one per failure
 * kind.
 */
package com.dornemex.abi.map.imexport.exception;

/**
 * 
 * <pre>
 * Description: ImExport错误代码
 * </pre>
 */
// 异常规则序号：703+0001
class ErrorCode {
	public static final int IMEXPORT_MAP_EXCEPTION = 7030001;
	
	public static final int FILE_NOT_FOUND_EXCEPTION = 7030002;
	
	public static final int IMPORT_MAP_FILE_PARSE = 7030003;
}
