/*
 * Builds the error answer from an exception. Each constructor takes the error code and message
 * from a QingLappException, records the stack trace unless a strategy turns it off, and logs the
 * exception. The RuntimeException constructor uses the cause when that is a QingLappException, and
 * otherwise wraps the exception in a QingProgramException, so both paths get their code and
 * message the same way.
 */
package com.dornemex.abi.lightapp.response;

import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.lightapp.exception.QingLappException;
import com.dornemex.abi.lightapp.exception.QingProgramException;
import com.dornemex.abi.response.AbstractResponseWrap;
import com.dornemex.abi.response.IResponseStrategy;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StackTraceUtil;

public class ResponseErrorWrap extends AbstractResponseWrap {

	private static final long serialVersionUID = 1L;
	private int errorCode;
	private String errorMessage;
	/**
	 * Stays null when the registered IResponseStrategy turns stack traces off.
	 */
	private String errorStackMessage;

	public ResponseErrorWrap(QingLappException ex) {
		this.errorCode = ex.getErrorCode();

		this.errorMessage = ex.getMessage();
		handleDuplicatedWorkWaitAndStackTrace(ex);
		
		LogUtil.error(ex.getMessage(), ex);
	}
	
	public ResponseErrorWrap(RuntimeException ex) {

		QingLappException lappException = null;
		
		Throwable throwable = ex.getCause();
		// Only the direct cause is checked, so a QingLappException deeper in the cause chain leads
		// to the QingProgramException path.
		if(throwable instanceof QingLappException) {
		    lappException = (QingLappException) throwable;
		}
		else {
		    lappException = new QingProgramException(ex);
		}
		
		this.errorCode = lappException.getErrorCode();

		this.errorMessage = lappException.getMessage();
		handleDuplicatedWorkWaitAndStackTrace(lappException);

		// Logs the incoming exception itself, not the unwrapped cause or the wrapper.
		LogUtil.error(ex.getMessage(), ex);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	
	public String getErrorStackMessage() {
		return errorStackMessage;
	}

	public void setErrorStackMessage(String errorStackMessage) {
		this.errorStackMessage = errorStackMessage;
	}

	/**
	 * Stack traces are recorded by default. Only a registered strategy whose isShowStackTrace
	 * returns false stops them, and a missing strategy keeps the default.
	 */
	private void handleDuplicatedWorkWaitAndStackTrace(Throwable exception) {
		boolean isWrapStackTrace = true;
		IResponseStrategy responseStrategy = CustomStrategyRegistrar
				.getStrategy(IResponseStrategy.class);
		if(responseStrategy != null) {
			if(!responseStrategy.isShowStackTrace()) {
				isWrapStackTrace = false;
			}
		}
		
		if(isWrapStackTrace) {
			this.errorStackMessage = StackTraceUtil.getStackTrace(exception);
		}
	
	}

}
