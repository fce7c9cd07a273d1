/*
 * Implements the period-over-period and year-over-year formula functions on top of the inter-line
 * function base. A shared execute step evaluates the aggregation on the current line. It then asks
 * a date parser for the comparison line's key, moves the environment there and evaluates the same
 * aggregation again. The optional mode argument then decides whether the other value, the
 * difference or the growth rate is returned. LastPeriod uses LastPeriodDateParser with an optional
 * interval. SamePeriodLastYear uses the nested parser, which shifts year members back by one.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.List;

/**
 * 环比与同比：LastPeriod(聚合[, 方式[, 区间]])、SamePeriodLastYear(聚合[, 方式])。
 * 方式 "value" 取上期（去年同期）值，"diff" 取与之的差额，缺省取增长率 (本期-上期)/|上期|。
 * 区间 "Y" 表示上期不跨年。
 */
public class IncreaseRateFunctions {

	private static final String MODE_VALUE = "value";
	private static final String MODE_DIFF = "diff";

	private IncreaseRateFunctions() {
	}

	private abstract static class AbstractIncreaseRate extends AbstractInterlineFunction {

		AbstractIncreaseRate(String name) {
			super(name);
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			// Accepts three argument shapes, with one, two or three arguments, matching the forms
			// in the class description; the mode and interval positions share one type code.
			checkSubExprsCommonImpl(subExprs, new int[] { 2 }, new int[] { 2, 1 }, new int[] { 2, 1, 1 });
		}

		/**
		 * Evaluates an optional constant argument with a null context, so the mode and interval
		 * must not depend on the current line; an argument that was not supplied yields null.
		 */
		protected final String getConstString(int index) throws ExecuteException {
			IExpr[] params = getParams();
			if (params.length <= index) {
				return null;
			}
			return toStringValue(params[index].execute(null));
		}

		@Override
		protected final BigDecimal interlineExecuteImpl(IInterlineEnv interlineEnv, IDateParser parser)
				throws ExecuteException {
			IExpr aggExpr = getParams()[0];
			CompositeKey thisKey = interlineEnv.getThisLineDimension();
			// The current value must be read before previousLine moves the environment, because
			// createThisLineContext always reads whichever line is current.
			BigDecimal thisValue = toNumberValue(aggExpr.execute(interlineEnv.createThisLineContext()), aggExpr);

			BigDecimal anotherValue = null;
			// When the parser returns no key, or the cuboid has no cell for it, anotherValue stays
			// null, so every mode except "value" then returns null.
			CompositeKey anotherKey = parser.createAnotherDimensionKey(thisKey);
			if (anotherKey != null && interlineEnv.getCuboid().getNullableCellAggregators(anotherKey) != null) {
				interlineEnv.previousLine(anotherKey);
				anotherValue = toNumberValue(aggExpr.execute(interlineEnv.createThisLineContext()), aggExpr);
			}

			String mode = getConstString(1);
			// The mode is compared ignoring case, and a missing or unknown mode falls through to
			// the growth rate. "value" returns the other value even when the current one is null.
			if (MODE_VALUE.equalsIgnoreCase(mode)) {
				return anotherValue;
			}
			if (thisValue == null || anotherValue == null) {
				return null;
			}
			BigDecimal diff = thisValue.subtract(anotherValue);
			if (MODE_DIFF.equalsIgnoreCase(mode)) {
				return diff;
			}
			// A zero base has no defined rate, so null is returned instead of dividing by zero.
			if (anotherValue.signum() == 0) {
				return null;
			}
			// Dividing by the absolute base keeps the sign of the change. For example, 120 against
			// 100 gives 0.2000000000, and -50 against -100 gives +0.5000000000. The result always
			// has 10 decimal places.
			return diff.divide(anotherValue.abs(), 10, RoundingMode.HALF_UP);
		}
	}

	public static class LastPeriod extends AbstractIncreaseRate {

		public LastPeriod() {
			super("LastPeriod");
		}

		@Override
		protected IDateParser createDateParser(List<AnalyticalField> dimensionFields) {
			LastPeriodDateParser parser = new LastPeriodDateParser(dimensionFields);
			try {
				// If the interval argument fails to evaluate, the interval is set to null instead
				// of failing the whole function.
				parser.setInterval(LastPeriodDateParser.Interval.parseString(getConstString(2)));
			} catch (ExecuteException ex) {
				parser.setInterval(null);
			}
			return parser;
		}
	}

	public static class SamePeriodLastYear extends AbstractIncreaseRate {

		public SamePeriodLastYear() {
			super("SamePeriodLastYear");
		}

		@Override
		protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
			// Only the aggregation and the mode are allowed here; there is no interval argument.
			checkSubExprsCommonImpl(subExprs, new int[] { 2 }, new int[] { 2, 1 });
		}

		@Override
		protected IDateParser createDateParser(List<AnalyticalField> dimensionFields) {
			return new SamePeriodLastYearDateParser(dimensionFields);
		}
	}

	/**
	 * 去年同期：年（或自定义年）减一，其余成员不变；没有年维度时，年月日等连续日期各自减一年。
	 */
	static class SamePeriodLastYearDateParser extends AbstractInterlineFunction.AbstractDateParser {

		SamePeriodLastYearDateParser(List<AnalyticalField> dimensionFields) {
			super(dimensionFields);
		}

		@Override
		public CompositeKey createAnotherDimensionKey(CompositeKey thisDimKey) {
			// Entries of _dimIdxs are negative for absent date parts. Continuous quarter, month or
			// day members are shifted only when there is no year or custom-year dimension, so that
			// the year is never moved twice.
			boolean hasYear = _dimIdxs[Y] >= 0 || _dimIdxs[CY] >= 0;
			boolean changed = false;
			CompositeKey another = new CompositeKey();
			int c = thisDimKey.getMemberCount();
			for (int i = 0; i < c; ++i) {
				Object member = thisDimKey.getMember(i);
				if (i == _dimIdxs[Y]) {
					// Only a real Calendar counts as a change; a String member such as a summary
					// member passes through unchanged and does not set changed.
					changed |= member instanceof Calendar;
					member = minusYear(member);
				} else if (i == _dimIdxs[CY]) {
					member = searchCustomLastYear(member);
					// A custom year always counts as changed; if the search returns null, the
					// check below gives up on the whole key.
					changed = true;
				} else if (!hasYear && (i == _dimIdxs[Q] && _continuous[Q] || i == _dimIdxs[M] && _continuous[M]
						|| i == _dimIdxs[D] && _continuous[D])) {
					// 连续的年季、年月、年月日自带年份
					changed |= member instanceof Calendar;
					member = minusYear(member);
				}
				if (member == null) {
					return null;
				}
				another.addMember(member);
			}
			// A key in which nothing was shifted, such as one whose year member is a summary
			// string, has no comparison line, so null is returned.
			return changed ? another : null;
		}

		private static Object minusYear(Object member) {
			if (member instanceof Calendar) {
				// The member is cloned so that the current line's key is not modified by the year
				// shift.
				Calendar calendar = (Calendar) ((Calendar) member).clone();
				calendar.add(Calendar.YEAR, -1);
				return calendar;
			}
			// 汇总成员等非日期成员保持不变
			return member instanceof String ? member : null;
		}
	}
}
