/*
 * Computes a running total of an aggregation along the time dimensions. For each line, the cuboid
 * is scanned for keys that RunningSumDateParser judges to be earlier in the same series, the
 * environment is moved to each of them, and their values are added to the current one. Lines whose
 * date dimension holds the total member return their own value. An optional "Y" interval, parsed
 * through LastPeriodDateParser.Interval, restarts the total within each year.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * RunningSum(聚合[, 区间])：按时间维度累计到当前期（含），其他维度成员相同的行才累计。
 * 区间 "Y" 表示每年重新累计。
 */
public class RunningSum extends AbstractInterlineFunction {

	public RunningSum() {
		super("RunningSum");
	}

	@Override
	protected void checkSubExprsDataType(IExpr[] subExprs) throws ParserException {
		// Accepts either the aggregation alone or the aggregation followed by an interval
		// argument.
		checkSubExprsCommonImpl(subExprs, new int[] { 2 }, new int[] { 2, 1 });
	}

	@Override
	protected IDateParser createDateParser(List<AnalyticalField> dimensionFields) {
		RunningSumDateParser parser = new RunningSumDateParser(dimensionFields);
		IExpr[] params = getParams();
		if (params.length > 1) {
			try {
				// The interval is evaluated without a line context; a failure leaves it null,
				// which the subclass turns into unrestricted accumulation.
				parser.setInterval(LastPeriodDateParser.Interval.parseString(params[1].execute(null)));
			} catch (ExecuteException ex) {
				parser.setInterval(null);
			}
		}
		return parser;
	}

	@Override
	protected BigDecimal interlineExecuteImpl(IInterlineEnv interlineEnv, IDateParser parser)
			throws ExecuteException {
		RunningSumDateParser rsParser = (RunningSumDateParser) parser;
		IExpr aggExpr = getParams()[0];
		CompositeKey thisKey = interlineEnv.getThisLineDimension();
		BigDecimal thisValue = toNumberValue(aggExpr.execute(interlineEnv.createThisLineContext()), aggExpr);
		// A line whose date member is the total member already covers all periods, so no
		// accumulation takes place.
		if (rsParser.isOnTotalLine(thisKey)) {
			// 时间维度已汇总的行，累计即其自身
			return thisValue;
		}
		// The sum starts from the current value, which may be null, and it stays null only if
		// every value in the series is null.
		BigDecimal sum = thisValue;
		// Every key in the cuboid is scanned for each line, so the cost grows with the cuboid size
		// times the number of lines.
		Iterator<CompositeKey> it = interlineEnv.getCuboid().createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey key = it.next();
			if (key.equals(thisKey) || !rsParser.isEarlierInSameSeries(key, thisKey)) {
				continue;
			}
			// previousLine must be called before createThisLineContext so that the aggregation is
			// read on the earlier key, not the current one.
			interlineEnv.previousLine(key);
			BigDecimal value = toNumberValue(aggExpr.execute(interlineEnv.createThisLineContext()), aggExpr);
			if (value != null) {
				sum = sum == null ? value : sum.add(value);
			}
		}
		return sum;
	}

	static class RunningSumDateParser extends LastPeriodDateParser {

		private boolean _insideYear;

		RunningSumDateParser(List<AnalyticalField> dimensionFields) {
			super(dimensionFields);
		}

		@Override
		public void setInterval(Interval interval) {
			super.setInterval(interval);
			// Only the inside-year interval restricts accumulation to one year; a null or any
			// other interval accumulates across all years.
			_insideYear = interval == Interval.INSIDE_YEAR;
		}

		boolean isOnTotalLine(CompositeKey key) {
			for (int dimIdx : _dimIdxs) {
				// A line counts as a total line if any present date dimension holds this constant
				// member.
				if (dimIdx >= 0 && "com.dornemex.abi.All".equals(key.getMember(dimIdx))) {
					return true;
				}
			}
			return false;
		}

		/**
		 * other 与 current 的非时间维度成员相同，且时间在 current 之前（按年、季、月、日、自定义周期的顺序比较）。
		 */
		boolean isEarlierInSameSeries(CompositeKey other, CompositeKey current) {
			int c = current.getMemberCount();
			if (other.getMemberCount() != c) {
				// Keys of different length belong to different sub-cuboids and are never in the
				// same series.
				return false;
			}
			for (int i = 0; i < c; i++) {
				// Every dimension that is not a date part must match exactly, with two nulls
				// treated as equal.
				if (!isDateDim(i) && !equalsMember(other.getMember(i), current.getMember(i))) {
					return false;
				}
			}
			if (_insideYear && (!equalsYear(other, current, Y) || !equalsYear(other, current, CY))) {
				return false;
			}
			// Compares the custom year first, then year, quarter, month, day and custom period,
			// and the first difference decides. For example, (year 2023, month 3, "East") is
			// earlier than (2023, 5, "East") because the years tie and 3 < 5.
			int[] order = { CY, Y, Q, M, D, CP };
			for (int part : order) {
				int dimIdx = _dimIdxs[part];
				if (dimIdx < 0) {
					continue;
				}
				int r = compareMember(other.getMember(dimIdx), current.getMember(dimIdx));
				if (r != 0) {
					return r < 0;
				}
			}
			// Equal times mean the key is not earlier, so the current line is not counted twice.
			return false;
		}

		private boolean equalsYear(CompositeKey k1, CompositeKey k2, int part) {
			int dimIdx = _dimIdxs[part];
			if (dimIdx < 0) {
				// Without a year dimension, the year is read from the first continuous quarter,
				// month or day that holds Calendars on both keys; if there is none, the keys count
				// as the same year.
				if (part == Y) {
					// 没有年维度时，连续日期自带年份
					for (int p : new int[] { Q, M, D }) {
						int idx = _dimIdxs[p];
						if (idx >= 0 && _continuous[p] && k1.getMember(idx) instanceof Calendar
								&& k2.getMember(idx) instanceof Calendar) {
							return ((Calendar) k1.getMember(idx)).get(Calendar.YEAR) == ((Calendar) k2.getMember(idx))
									.get(Calendar.YEAR);
						}
					}
				}
				return true;
			}
			Object m1 = k1.getMember(dimIdx);
			Object m2 = k2.getMember(dimIdx);
			// Calendar year members are compared only by their year field, so two Calendars in the
			// same year are equal even if their other fields differ.
			if (m1 instanceof Calendar && m2 instanceof Calendar) {
				return ((Calendar) m1).get(Calendar.YEAR) == ((Calendar) m2).get(Calendar.YEAR);
			}
			return equalsMember(m1, m2);
		}

		private boolean isDateDim(int dimIdx) {
			for (int idx : _dimIdxs) {
				if (idx == dimIdx) {
					return true;
				}
			}
			return false;
		}

		private static boolean equalsMember(Object m1, Object m2) {
			return m1 == null ? m2 == null : m1.equals(m2);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private static int compareMember(Object m1, Object m2) {
			if (m1 == null || m2 == null) {
				// Null sorts after every non-null member.
				return m1 == m2 ? 0 : (m1 == null ? 1 : -1);
			}
			if (m1 instanceof Calendar && m2 instanceof Calendar) {
				return ((Calendar) m1).compareTo((Calendar) m2);
			}
			// Values of the same Comparable class compare naturally; any other mix falls back to
			// text comparison.
			if (m1 instanceof Comparable && m1.getClass() == m2.getClass()) {
				return ((Comparable) m1).compareTo(m2);
			}
			return m1.toString().compareTo(m2.toString());
		}
	}
}
