/*
 * Built-in date functions and their registration: arguments arrive through getNullableCalendar or
 * getNullableNumber, a null argument gives a null result, and Calendar fields are then read or
 * adjusted. Several functions call truncateTime first so the time of day cannot shift day counts
 * or boundaries. Weekday numbers use Calendar's Sunday-first scheme or a Monday-first mapping, and
 * the ISO functions use a clone with ISO week rules.
 */
package com.dornemex.abi.common.grammar.funcimpl;

import com.dornemex.abi.common.grammar.FunctionProvider;
import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Calendar;
import java.util.function.ToIntFunction;

/**
 * 日期函数。日期值为Calendar，参数为空时结果为空。
 */
class DateFunctions {

	private DateFunctions() {
	}

	/**
	 * Mutates the given calendar in place, clearing everything below the day.
	 */
	private static void truncateTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	/** 星期几：1为星期日……7为星期六 */
	private static int sundayFirstWeekday(Calendar c) {
		return c.get(Calendar.DAY_OF_WEEK);
	}

	/** 星期几：1为星期一……7为星期日 */
	private static int mondayFirstWeekday(Calendar c) {
		// Shifts Calendar's Sunday=1 numbering: Monday (2) gives (2+5)%7+1 = 1, and Sunday (1)
		// gives 6%7+1 = 7.
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	static class NOW extends AbstractBuiltinFunction {
		NOW() {
			super("NOW", 3, new int[0]);
		}

		@Override
		public Object execute(IExecuteContext ctx) {
			// Returns a new calendar on every call, holding the current date and time in the
			// default zone.
			return Calendar.getInstance();
		}
	}

	static class TODAY extends AbstractBuiltinFunction {
		TODAY() {
			super("TODAY", 4, new int[0]);
		}

		@Override
		public Object execute(IExecuteContext ctx) {
			Calendar c = Calendar.getInstance();
			truncateTime(c);
			return c;
		}
	}

	/** DATE(年, 月, 日) */
	static class DATE extends AbstractBuiltinFunction {
		DATE() {
			super("DATE", 4, new int[] { 2, 2, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal y = getNullableNumber(getParams()[0], ctx);
			BigDecimal m = getNullableNumber(getParams()[1], ctx);
			BigDecimal d = getNullableNumber(getParams()[2], ctx);
			if (y == null || m == null || d == null) {
				return null;
			}
			Calendar c = Calendar.getInstance();
			// clear() zeroes the time fields so the result is midnight. The formula month is
			// 1-based while Calendar's is 0-based. Because the calendar is lenient by default, an
			// out-of-range day rolls over, so DATE(y, 2, 30) lands in March.
			c.clear();
			c.set(y.intValue(), m.intValue() - 1, d.intValue());
			return c;
		}
	}

	/** TIME(时, 分, 秒)：一天中的比例 */
	static class TIME extends AbstractBuiltinFunction {
		TIME() {
			super("TIME", 2, new int[] { 2, 2, 2 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			BigDecimal h = getNullableNumber(getParams()[0], ctx);
			BigDecimal m = getNullableNumber(getParams()[1], ctx);
			BigDecimal s = getNullableNumber(getParams()[2], ctx);
			if (h == null || m == null || s == null) {
				return null;
			}
			BigDecimal seconds = h.multiply(BigDecimal.valueOf(3600)).add(m.multiply(BigDecimal.valueOf(60))).add(s);
			// Divides the seconds by the 86400 in a day, to 16 significant digits: TIME(6, 0, 0)
			// gives 21600/86400 = 0.25.
			return seconds.divide(BigDecimal.valueOf(86400), MathContext.DECIMAL64);
		}
	}

	/**
	 * 取日期某一部分的函数，如YEAR、MONTH。
	 */
	static class Part extends AbstractBuiltinFunction {
		/**
		 * Extractor applied to the argument's calendar; the int it returns becomes the BigDecimal
		 * result.
		 */
		private final transient ToIntFunction<Calendar> _part;

		Part(String name, ToIntFunction<Calendar> part) {
			super(name, 2, new int[] { 3 });
			_part = part;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Calendar c = getNullableCalendar(getParams()[0], ctx);
			return c == null ? null : BigDecimal.valueOf(_part.applyAsInt(c));
		}
	}

	/** WEEKDAY(日期[, 类型])：类型1为星期日=1，2为星期一=1，其他为星期一=0 */
	static class WEEKDAY extends AbstractBuiltinFunction {
		WEEKDAY() {
			super("WEEKDAY", 2, new int[] { 3 }, new int[] { 3, 0 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Calendar c = getNullableCalendar(getParams()[0], ctx);
			if (c == null) {
				return null;
			}
			int type = 1;
			if (getParams().length > 1) {
				BigDecimal t = getNullableNumber(getParams()[1], ctx);
				// A missing or null type falls back to 1. For a Monday, type 1 gives 2, type 2
				// gives 1, and any other type gives 0.
				type = t == null ? 1 : t.intValue();
			}
			switch (type) {
				case 1:
					return BigDecimal.valueOf(sundayFirstWeekday(c));
				case 2:
					return BigDecimal.valueOf(mondayFirstWeekday(c));
				default:
					return BigDecimal.valueOf(mondayFirstWeekday(c) - 1);
			}
		}
	}

	/** WEEK(日期[, "Monday"])：一年中的第几周，含1月1日的周为第1周 */
	static class WEEK extends AbstractBuiltinFunction {
		WEEK() {
			super("WEEK", 2, new int[] { 3 }, new int[] { 3, 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Calendar c = getNullableCalendar(getParams()[0], ctx);
			if (c == null) {
				return null;
			}
			boolean mondayFirst = getParams().length == 2 && "Monday".equalsIgnoreCase(getStringValue(getParams()[1], ctx));
			truncateTime(c);
			Calendar first = (Calendar) c.clone();
			first.set(Calendar.DAY_OF_YEAR, 1);
			// The days of the first partial week before January 1 are added so that week breaks
			// fall on the chosen start day. If January 1 is a Wednesday (Sunday-first weekday 4,
			// offset 3), January 4 gives (3+3)/7+1 = 1, and Sunday January 5 gives (4+3)/7+1 = 2.
			int firstOffset = (mondayFirst ? mondayFirstWeekday(first) : sundayFirstWeekday(first)) - 1;
			int dayIndex = c.get(Calendar.DAY_OF_YEAR) - 1 + firstOffset;
			return BigDecimal.valueOf(dayIndex / 7 + 1);
		}
	}

	/** DATEDIFF(日期1, 日期2, 单位)：日期2减日期1，单位Y、M、D，以及MD、YM、YD取余部分 */
	static class DATEDIFF extends AbstractBuiltinFunction {
		DATEDIFF() {
			super("DATEDIFF", 2, new int[] { 3, 3, 1 });
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Calendar d1 = getNullableCalendar(getParams()[0], ctx);
			Calendar d2 = getNullableCalendar(getParams()[1], ctx);
			String unit = getStringValue(getParams()[2], ctx);
			if (d1 == null || d2 == null) {
				return null;
			}
			truncateTime(d1);
			truncateTime(d2);
			// min and max are ordered so the calendar arithmetic always runs forward, and the sign
			// restores the direction at the end.
			int sign = Long.signum(d2.getTimeInMillis() - d1.getTimeInMillis());
			Calendar min = sign >= 0 ? d1 : d2;
			Calendar max = sign >= 0 ? d2 : d1;
			// A null unit, and any unit not listed below, takes the YD branch.
			unit = unit == null ? "YD" : unit.toUpperCase();
			int months = (max.get(Calendar.YEAR) - min.get(Calendar.YEAR)) * 12 + max.get(Calendar.MONTH) - min.get(Calendar.MONTH);
			// A month counts only once its day of month is reached: January 31 to March 15 starts
			// at 2 and is reduced to 1.
			if (max.get(Calendar.DAY_OF_MONTH) < min.get(Calendar.DAY_OF_MONTH)) {
				months--;
			}
			long result;
			switch (unit) {
				case "Y":
					result = months / 12;
					break;
				case "M":
					result = months;
					break;
				case "D":
					result = daysBetween(min, max);
					break;
				case "MD": {
					Calendar anchor = (Calendar) min.clone();
					// Adding whole months clamps to the month end: January 31 plus 1 month in a
					// leap year is February 29, which leaves 15 days to March 15.
					anchor.add(Calendar.MONTH, months);
					result = daysBetween(anchor, max);
					break;
				}
				case "YM":
					result = months % 12;
					break;
				default: {
					// Moves min forward by the whole years and counts the days left; in the same
					// example that is 0 years, so the result is 44 days.
					Calendar anchor = (Calendar) min.clone();
					anchor.add(Calendar.YEAR, months / 12);
					result = daysBetween(anchor, max);
					break;
				}
			}
			return BigDecimal.valueOf(result * (sign == 0 ? 0 : sign));
		}

		private static long daysBetween(Calendar from, Calendar to) {
			// Adding the zone and DST offset difference turns the UTC gap into a local-time gap,
			// and rounding absorbs any leftover hour, so midnight to midnight counts whole days.
			long offset = to.get(Calendar.ZONE_OFFSET) + to.get(Calendar.DST_OFFSET)
					- from.get(Calendar.ZONE_OFFSET) - from.get(Calendar.DST_OFFSET);
			return Math.round((to.getTimeInMillis() - from.getTimeInMillis() + offset) / 86400000d);
		}
	}

	/** FIRSTDAY/LASTDAY(日期[, 单位])：单位MD为月，WD为周，YD（缺省）为年 */
	static class Boundary extends AbstractBuiltinFunction {
		private final boolean _last;

		Boundary(String name, boolean last) {
			super(name, 4, new int[] { 3 }, new int[] { 3, 1 });
			_last = last;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Calendar c = getNullableCalendar(getParams()[0], ctx);
			if (c == null) {
				return null;
			}
			// The unit text is compared case-sensitively; anything other than MD or WD, including
			// a null second argument, uses the year boundary.
			String unit = getParams().length > 1 ? getStringValue(getParams()[1], ctx) : "YD";
			truncateTime(c);
			if ("MD".equals(unit)) {
				c.set(Calendar.DAY_OF_MONTH, _last ? c.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
			} else if ("WD".equals(unit)) {
				// 与查询的换算一致：周日起始的一周，首日为周日，末日为周六
				c.add(Calendar.DAY_OF_MONTH, -(sundayFirstWeekday(c) - 1));
				// A Wednesday (weekday 4) moves back 3 days to Sunday, and LASTDAY then adds 6
				// more days to reach Saturday.
				c.add(Calendar.DAY_OF_MONTH, _last ? 6 : 0);
			} else {
				c.set(Calendar.DAY_OF_YEAR, _last ? c.getActualMaximum(Calendar.DAY_OF_YEAR) : 1);
			}
			return c;
		}
	}

	/** NEXTDAY(日期[, 天数[, 月数[, 年数]]])：只有日期时加一天 */
	static class NEXTDAY extends AbstractBuiltinFunction {
		NEXTDAY() {
			super("NEXTDAY", 3, new int[] { 3 }, new int[] { 3, 2 }, new int[] { 3, 2, 2 }, new int[] { 3, 2, 2, 2 });
		}

		@Override
		public int getReturnDataType() {
			// The result keeps the first argument's type, so a date stays a date and a date-time
			// stays a date-time.
			return getParams().length > 0 ? getParams()[0].getReturnDataType() : 3;
		}

		@Override
		public Object execute(IExecuteContext ctx) throws ExecuteException {
			Calendar c = getNullableCalendar(getParams()[0], ctx);
			if (c == null) {
				return null;
			}
			int n = getParams().length;
			if (n == 1) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			}
			int[] fields = { Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR };
			// Extra arguments are added in order to the day, month and year, so NEXTDAY(d, 0, 1)
			// adds one month; any null extra argument makes the result null.
			for (int i = 1; i < n; i++) {
				BigDecimal v = getNullableNumber(getParams()[i], ctx);
				if (v == null) {
					return null;
				}
				c.add(fields[i - 1], v.intValue());
			}
			return c;
		}
	}

	static void regist(FunctionProvider fp) {
		fp.regist(new DATE());
		fp.regist(new DATEDIFF());
		fp.regist(new Part("DAY", c -> c.get(Calendar.DAY_OF_MONTH)));
		fp.regist(new Boundary("FIRSTDAY", false));
		fp.regist(new Part("HOUR", c -> c.get(Calendar.HOUR_OF_DAY)));
		fp.regist(new Part("ISOWEEK", c -> isoCalendar(c).get(Calendar.WEEK_OF_YEAR)));
		fp.regist(new Part("ISOWEEKDAY", DateFunctions::mondayFirstWeekday));
		fp.regist(new Part("ISOWEEKYEAR", c -> isoCalendar(c).getWeekYear()));
		fp.regist(new Boundary("LASTDAY", true));
		fp.regist(new Part("MINUTE", c -> c.get(Calendar.MINUTE)));
		fp.regist(new Part("MONTH", c -> c.get(Calendar.MONTH) + 1));
		fp.regist(new Part("MONTHDAYS", c -> c.getActualMaximum(Calendar.DAY_OF_MONTH)));
		fp.regist(new NEXTDAY());
		fp.regist(new NOW());
		// MONTH is 0-based, so May (4) gives 4/3+1 = 2.
		fp.regist(new Part("QUARTER", c -> c.get(Calendar.MONTH) / 3 + 1));
		fp.regist(new Part("SECOND", c -> c.get(Calendar.SECOND)));
		fp.regist(new TIME());
		fp.regist(new TODAY());
		fp.regist(new WEEK());
		fp.regist(new WEEKDAY());
		fp.regist(new Part("YEAR", c -> c.get(Calendar.YEAR)));
	}

	/** ISO 8601：周一为一周首日，一年的第一周至少有4天 */
	private static Calendar isoCalendar(Calendar c) {
		Calendar iso = (Calendar) c.clone();
		iso.setFirstDayOfWeek(Calendar.MONDAY);
		iso.setMinimalDaysInFirstWeek(4);
		// Setting the time again after changing the week rules makes the clone recompute its week
		// fields under the ISO settings. A January 1 that falls on a Friday then belongs to the
		// last week of the previous year, so ISOWEEKYEAR reports that earlier year.
		iso.setTimeInMillis(c.getTimeInMillis());
		return iso;
	}
}
