/*
 * Base for executors that turn dimension and measure values into display strings, using the
 * executor's i18n context for messages and formats. One Formater per distinct format string is
 * created lazily and cached. Each Formater keeps the context that was current when it was created,
 * so the context should be set before the first formatting call.
 */
package com.dornemex.abi.core.brief;

import com.dornemex.abi.common.format.Formater;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.PartValue;
import com.dornemex.abi.core.model.meta.DataType;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

abstract class AbstractExecutor {

	private II18nContext _i18nCtx;

	public final void setI18nContext(II18nContext i18nCtx) {
		_i18nCtx = i18nCtx;
	}

	protected final II18nContext getI18nContext() {
		return _i18nCtx;
	}

	protected final String getMLS(String key, String defaultValue) {
		return Messages.getLangMessage(_i18nCtx, key, defaultValue);
	}

	private Map<String, Formater> _mapFormater;

	private Formater getFormater(String formatString) {
		if (_mapFormater == null) {
			_mapFormater = new HashMap<String, Formater>();
		}
		Formater formater = _mapFormater.get(formatString);
		if (formater == null) {
			formater = new Formater();
			formater.setFormatString(formatString);
			formater.setI18nContext(_i18nCtx);
			_mapFormater.put(formatString, formater);
		}
		return formater;
	}

	protected final String formatDimension(Object value, AnalyticalField field) {
		if (value == null) {
			return "";
		}
		if (DataType.STRING == field.getDataType()) {
			return value.toString();
		}
		// Any non-string value that has a usable format goes through a cached Formater. Calendars
		// are formatted only down to the part allowed by the field's part value.
		String formatString = field.getUsableFormat(_i18nCtx);
		if (formatString == null || formatString.length() == 0) {
			return value.toString();
		}
		Formater formater = getFormater(formatString);
		if (value instanceof Calendar) {
			int formatingPart = PartValue.constraintFormating(field.getPartValue());
			return formater.format((Calendar) value, formatingPart);
		} else {
			return formater.format(value);
		}
	}

	protected final String formatMeasure(Object value, AnalyticalField field) {
		if (value == null) {
			return "";
		}
		if (!(value instanceof BigDecimal)) {
			return value.toString();
		}
		BigDecimal number = (BigDecimal) value;
		String formatString = field.getUsableFormat(_i18nCtx);
		Object formatTarget;
		// Date-formatted measures turn the number into a Calendar and use the field format as is,
		// even when it is empty.
		if (field.isFormatingAsDate()) {
			formatTarget = Aggregator.bigDecimalToCalendar(number);
		} else {
			formatTarget = number;
			if (formatString == null || formatString.length() == 0) {
				int scale = number.scale();
				// The default pattern follows the scale: 12 (scale 0) uses #,##0, 12.5 (scale 1)
				// uses #,##0.0, and every other scale, negative ones included, uses #,##0.00.
				formatString = "#,##0" + (scale == 0 ? "" : (scale == 1 ? ".0" : ".00"));
			}
		}
		Formater formater = getFormater(formatString);
		return formater.format(formatTarget);
	}

}
