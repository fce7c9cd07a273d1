/*
 * Base exception for the dashboard back end. The protected constructors let subclasses pass their
 * own error code, while the public one wraps any cause under the generic DASHBOARD code.
 */
package com.dornemex.abi.dashboard.exception;

import com.dornemex.abi.common.exception.AbstractSystemException;

/**
 * <pre>
 *
 * 看板后端的异常处理基类，属于sys异常
 * </pre>
 */
public class DashboardException extends AbstractSystemException {
	private static final long serialVersionUID = -6104276501549793087L;

	protected DashboardException(int errorCode) {
		super(errorCode);
	}

	protected DashboardException(Throwable cause, String message, int errorCode) {
		super(message, cause, errorCode);
	}

	protected DashboardException(String message, int errorCode) {
		super(message, errorCode);
	}

	protected DashboardException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	public DashboardException(Throwable e) {
		super(e, ErrorCode.DASHBOARD);
	}

}
