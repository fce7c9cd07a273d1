/*
 * Reports that a prepared filter value has too many enumerated items; it carries only the code
 * FILTER_PREPARED_VALUE_TOO_MANY_ITEMS (902002) and no message.
 */
package com.dornemex.abi.dashboard.exception;

/**
 * <pre>
 * 预处理筛选值异常，由于筛选值的枚举值超限
 * </pre>
 *
 */
public class FilterPreparedValueTooManyItemsException extends DashboardException {
	private static final long serialVersionUID = 4490861164659247630L;

	public FilterPreparedValueTooManyItemsException() {
		super(ErrorCode.FILTER_PREPARED_VALUE_TOO_MANY_ITEMS);
	}
}
