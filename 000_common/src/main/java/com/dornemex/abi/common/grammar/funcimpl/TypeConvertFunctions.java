/*
 * Implements the conversion functions of the formula language and adds them to a FunctionProvider
 * through regist. Each function wraps one of the base class's shared conversion getters. TONUMBER
 * and TODATE turn an ExecuteException into null, and ZN replaces null with zero. FORMAT chooses a
 * number or date formatter from the argument's declared type and, when that type is 0, from the
 * runtime class of the value.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 类型转换函数。
 */
public class TypeConvertFunctions {

	private TypeConvertFunctions() {
	}

	/** TONUMBER(值)：不能转换的文本为空 */
	public static class TONUMBER extends AbstractBuiltinFunction {
		public TONUMBER() {
			super("TONUMBER", 2, new int[] { 0 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			try {
				return getNullableNumber(getParams()[0], ctx);
			} catch (ExecuteException e) {
				return null;
			}
		}
	}

	/** TOSTRING(值) */
	public static class TOSTRING extends AbstractBuiltinFunction {
		public TOSTRING() {
			super("TOSTRING", 1, new int[] { 0 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			return getStringValue(getParams()[0], ctx);
		}
	}

	/** TODATE(值)：文本按常见日期格式解析，数字视为毫秒时间戳；不能转换时为空 */
	public static class TODATE extends AbstractBuiltinFunction {
		public TODATE() {
			super("TODATE", 3, new int[] { 0 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			try {
				return getNullableCalendar(getParams()[0], ctx);
			} catch (ExecuteException e) {
				return null;
			}
		}
	}

	/** ZN(数字)：空值为0 */
	public static class ZN extends AbstractBuiltinFunction {
		public ZN() {
			super("ZN", 2, new int[] { 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal v = getNullableNumber(getParams()[0], ctx);
			return v == null ? BigDecimal.ZERO : v;
		}
	}

	/** FORMAT(值, 格式)：数字按DecimalFormat格式，日期按SimpleDateFormat格式，其他类型原样转为文本 */
	public static class FORMAT extends AbstractBuiltinFunction {
		public FORMAT() {
			super("FORMAT", 1, new int[] { 0, 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			// The argument is executed once here; the conversions below reuse this value.
			Object value = getParams()[0].execute(ctx);
			String pattern = getStringValue(getParams()[1], ctx);
			if (value == null || pattern == null) {
				// A null value stays null, while a null pattern still returns the value as text.
				return value == null ? null : toStringValue(value);
			}
			int type = getParams()[0].getReturnDataType();
			if (type == 2 || type == 0 && value instanceof Number) {
				// Builds a new formatter for each call, so no formatter state is shared between
				// evaluations. For example, the pattern "#,##0.00" turns 1234.5 into 1,234.50 in
				// an English default locale.
				return new DecimalFormat(pattern).format(toNumberValue(value, getParams()[0]));
			}
			if (type >= 3 && type <= 5 || type == 0 && value instanceof Calendar) {
				Calendar c = toCalendarValue(value, getParams()[0]);
				SimpleDateFormat f = new SimpleDateFormat(pattern);
				// The formatter uses the calendar's own time zone, so the printed fields match
				// that calendar and not the server default.
				f.setTimeZone(c.getTimeZone());
				return f.format(c.getTime());
			}
			return toStringValue(value);
		}
	}

	static void regist(FunctionProvider fp) {
		fp.regist(new FORMAT());
		fp.regist(new TODATE());
		fp.regist(new TONUMBER());
		fp.regist(new TOSTRING());
		fp.regist(new ZN());
	}
}
