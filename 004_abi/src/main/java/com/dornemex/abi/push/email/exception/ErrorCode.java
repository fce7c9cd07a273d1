/*
 * Holds the integer codes that the email exceptions pass to their superclass. The class is
 * package-private, so only this exception package can use it. Most codes are PREFIX plus an
 * offset; for example, NOT_FOUND_EMAILSENDER is 2314000 + 101 = 2314101.
 */
package com.dornemex.abi.push.email.exception;

/**
 * 错误码
 *
 */
class ErrorCode {
	/**
	 * 错误信息前缀
	 */
	private static final int PREFIX=2314000;
	
	/**
	 * This general code, 2314999, is what EmailException(Throwable) uses when it wraps a cause
	 * with no more specific code.
	 */
	public static final int PUSH_MAIL_MANAGE= PREFIX+999;
	
	/**
	 * 未找到邮件发送者
	 */
	public static final int NOT_FOUND_EMAILSENDER = PREFIX+101;
	/**
	 * 未找到邮件内容，邮件内容不能为空
	 */
	public static final int NOT_FOUND_EMAILCONTENT = PREFIX+102;
	/**
	 * 其他邮件发送时错误
	 */
	public static final int SEND_EMAILS = PREFIX+103;		
	/**
	 * 发送人验证未通过
	 */
	public static final int SEND_EMAILS_SENDER = PREFIX+104;
	
	/**
	 * 接收人邮箱地址无效
	 */
	public static final int SEND_EMAILS_INVALIDRECEIVERS = PREFIX+105;
	
	/**
	 * 调度管理服务错误
	 */
	public static final int UPDATE_SCHEDULE_SWITCH_EXCEPTION =PREFIX+106;


	/**
	 * 未找到邮件配置ID
	 */
	public static final int NOT_FOUND_EMAILCONFIG = PREFIX+107;


	/**
	 * 其他邮件发送异常
	 */
	public static final int SEND_EMAIL_ERROR = PREFIX+108;
	
	/**
	 * cron表达式解析异常
	 */
	public static final int CRON_EXPRESSION = 2012001;
	
}
