/*
 * Holds the integer codes that the export exception classes pass to their ExportException base:
 * 100 to 105 for general, limit, IO and font failures, 300 for empty output, 600 for script
 * errors, 700 for image types, and 800 and 900 for permission checks.
 */
package com.dornemex.abi.export.common.exception;

public class ExportErrorCode {
	
	/**
	 * 导出异常
	 */
	public static final int EXPORT_EXCEPTION = 100;
	
	/**
	 * 达到最大列数限制
	 */
	public static final int TOO_MUCH_COL = 101;
	
	/**
	 * 达到最大行数限制
	 */
	public static final int TOO_MUCH_ROW = 102;
	
	/**
	 * 达到最大大小限制
	 */
	public static final int TOO_MUCH_SIZE = 103;
	
	/**
	 * IO 异常
	 */
	public static final int IO_EXCEPTION = 104;
	
	/**
	 * 字体异常
	 */
	public static final int FONT_EXCEPTION = 105;
	
	/**
	 * 无内容异常
	 */
	public static final int NO_CONTENT = 300;
	
	/**
	 * Javascript 执行异常
	 */
	public static final int SCRIPT_EXCEPTION = 600;
	
	/**
	 * 不支持的图片类型异常
	 */
	public static final int UNSUPPORTED_IMAGE_TYPE_EXCEPTION = 700;

	/**
	 * 导出无对象权限异常
	 */
	public static final int NO_ENTITY_EXPORT_PERM_EXCEPTION = 800;

	/**
	 * 导出二开自定义权限校验失败
	 */
	public static final int CUSTOM_PERM_VERIFY_FAILED_EXCEPTION = 900;
	
}
