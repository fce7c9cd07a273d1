/*
 * Base exception for analysis center management. Wrapping a cause always uses the general
 * ANALYSIS_CENTER_MANAGE code.
 */
package com.dornemex.abi.publish.target.analysiscenter.exception;

import com.dornemex.abi.publish.exception.PublishException;

/**
 * 分析中心发布管理的异常
 */
public class AnalysisCenterException extends PublishException {

	private static final long serialVersionUID = -6392120934716252809L;

	public AnalysisCenterException(Throwable cause) {
		super(cause, ErrorCode.ANALYSIS_CENTER_MANAGE);
	}

	/**
	 * Protected, so only subclasses such as ACFolderNameDuplicateException can pass a specific
	 * code.
	 */
	protected AnalysisCenterException(int errorCode) {
		super(errorCode);
	}
}
