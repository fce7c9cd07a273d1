package com.dornemex.abi.data.exception.file;

/**
 * 错误码（文件型数据源）
 * <p>
 * 
 */
public class ErrorCode {
	/**
	 * 文件未找到异常
	 */
	public static final int FILE_NOT_FOUND = 100;
	
	/**
	 * 文件可读异常，文件可能被独占 
	 */
	public static final int FILE_ACCESS = 200;

	/**
	 * 文件解析异常，不支持的文件格式
	 */
	public static final int FILE_PARSE = 300;

	/**
	 * 编码解析异常，不支持的文件编码
	 */
	public static final int ENCODING_PARSE = 400;

	/**
	 * 文件加密，无法打开
	 */
	public static final int ENCIPHERED = 500;

	/**
	 * 错误码（文件写入）
	 */
	public static final int FILE_WRITE = 600;

	/**
	 * 错误码（文件中的sheet未找到）
	 */
	public static final int SHEET_NOT_FOUND = 700;

	/**
	 * 没有业务源权限
	 */
	public static final int NO_BIZ_SOURCE_PERMISSION = 800;

	/**
	 * 重名文件异常
	 */
	public static final int FILE_NAME_DUPLICATE = 801;
}
