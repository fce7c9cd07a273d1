/*
 * Numeric error codes that the message exceptions pass to their base class, visible only within
 * this package.
 */
package com.dornemex.abi.message.exception;

class MessageErrorCode {
	/**
	 * Every code below is derived from this value; for example, MESSAGE evaluates to 3300*4+4000 =
	 * 17200.
	 */
	private static final int PREFIX =  3300;
	/**
	 * 消息模块异常错误码定义
	 */
	public static final int MESSAGE=PREFIX*4+4000;  //13200
	
	public static final int MESSAGE_PARAMS_ERROR=PREFIX+1001; // 参数异常 4301
	
	public static final int MESSAGE_DELETE_NOAUTH=PREFIX+1002; //删除消息无权限 //4302
	
	public static final int DECRYPT_ERROR=PREFIX*1+2001; // 解密异常 5301
	
	

}
