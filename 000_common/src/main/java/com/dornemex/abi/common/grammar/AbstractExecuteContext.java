/*
 * Base formula execution context that holds an i18n context, null until it is set, and a lazily
 * created Calendar that is reused by every getTempCalendar call.
 */
package com.dornemex.abi.common.grammar;

import com.dornemex.abi.common.i18n.II18nContext;

import java.util.Calendar;

/**
 * 公式执行上下文的基类：保存国际化上下文，并提供一个可重复使用的临时日历。
 */
public abstract class AbstractExecuteContext implements IExecuteContext {

	private II18nContext _i18nContext;
	private Calendar _tempCalendar;

	public void setI18nContext(II18nContext i18nContext) {
		_i18nContext = i18nContext;
	}

	@Override
	public II18nContext getI18nContext() {
		return _i18nContext;
	}

	/**
	 * 同一上下文共用的日历，调用者设置时间后使用，需要保留时应复制一份。
	 */
	protected Calendar getTempCalendar() {
		if (_tempCalendar == null) {
			_tempCalendar = Calendar.getInstance();
		}
		// Cleared on every call, so a second call wipes whatever the first caller set on the same
		// object.
		_tempCalendar.clear();
		return _tempCalendar;
	}
}
