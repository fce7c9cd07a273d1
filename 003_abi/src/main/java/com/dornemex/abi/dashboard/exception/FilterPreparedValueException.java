/*
 * Reports a failure while preparing filter values; both constructors tag it with
 * FILTER_PREPARED_VALUE (902001), wrapping either a cause or a message.
 */
package com.dornemex.abi.dashboard.exception;

public class FilterPreparedValueException extends DashboardException {
	private static final long serialVersionUID = 916637818654106586L;

	public FilterPreparedValueException(Throwable cause) {
		super(cause, ErrorCode.FILTER_PREPARED_VALUE);
	}

	public FilterPreparedValueException(String msg) {
		super(msg, ErrorCode.FILTER_PREPARED_VALUE);
	}
}
