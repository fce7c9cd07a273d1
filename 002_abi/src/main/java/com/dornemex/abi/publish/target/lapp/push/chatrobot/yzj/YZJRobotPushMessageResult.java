/*
 * Adapts the robot's reply to the AbstractPushMessageResult contract. It overrides the success,
 * code and message accessors so they read and write local fields.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot.yzj;

import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageResult;

/**
 * 云之家机器人的应答：success、errorCode 与 error（错误信息）
 */
public class YZJRobotPushMessageResult extends AbstractPushMessageResult {

	private boolean success;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private int errorCode;
	/**
	 * Named error rather than errorMessage, but the generic message accessors below read and write
	 * it.
	 */
	private String error;

	@Override
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public int getErrorCode() {
		return this.errorCode;
	}

	@Override
	public void setErrorMessage(String errorMessage) {
		this.error = errorMessage;
	}

	@Override
	public String getErrorMessage() {
		return this.error;
	}

	@Override
	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public boolean isSuccess() {
		return this.success;
	}
}
