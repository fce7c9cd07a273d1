/*
 * Computes a value from another row, such as the previous period, by rewriting the current row's
 * dimension key. pretreat must run first: it builds the date parser from the dimension list, and
 * interlineExecute then uses it, so before pretreat _parser is null. The parser records which
 * dimension holds each date part (custom year, year, quarter, month, day, custom period).
 * LastPeriodDateParser steps the finest present part back one period and carries the change into
 * coarser parts through borrow flags, much like a subtraction carry, then rebuilds the key.
 * execute only reads the value the context holds for this expression.
 */
package com.dornemex.abi.core.engine.func;

import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.func.AbstractInterlineFunctionExpr;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.meta.CustomPeriod;
import com.dornemex.abi.core.model.meta.DataType;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 跨行计算函数抽象依赖类。
 */
public abstract class AbstractInterlineFunction extends
	AbstractInterlineFunctionExpr implements IInfluenceForTotal {
	
	private IDateParser _parser;
	private int _runtimeTotalInfluencedReplacedMeasureIndex;

	public AbstractInterlineFunction(String name) {
		super(name);
	}
	
	/**
	 * Keeps the parser in _parser for later interlineExecute calls and returns the field that
	 * getPretreatDateField picks, which is null by default.
	 */
	public final String pretreat(List<AnalyticalField> dimensionFields) {
		_parser = createDateParser(dimensionFields);
		return getPretreatDateField(_parser);
	}
	
	@Override
	public final int getReturnDataType() {
		return 2;
	}

	@Override
	public final Object execute(IExecuteContext ctx) throws ExecuteException {
		return ctx.getValue(this);
	}
	
	public void setRuntimeTotalInfluencedReplacedMeasureIndex(int idx) {
		_runtimeTotalInfluencedReplacedMeasureIndex = idx;
	}
	
	public int getRuntimeTotalInfluencedReplacedMeasureIndex() {
		return _runtimeTotalInfluencedReplacedMeasureIndex;
	}

	/**
	 * Returns null without calling the subclass when no date part, custom period or custom year
	 * was found among the dimensions.
	 */
	public final BigDecimal interlineExecute(IInterlineEnv interlineEnv)
		throws ExecuteException {
		if (!_parser.isCalculable())
			return null;
		return interlineExecuteImpl(interlineEnv, _parser);
	}

	protected abstract BigDecimal interlineExecuteImpl(
		IInterlineEnv interlineEnv, IDateParser parser) throws ExecuteException;

	protected abstract IDateParser createDateParser(List<AnalyticalField> dimensionFields);

	protected String getPretreatDateField(IDateParser parser) {
		return null; // Default
	}
	
	/**
	 * Scans the dimension fields once at construction and records, for each part slot, the
	 * dimension index that holds it (-1 when absent) and whether it is continuous.
	 */
	protected abstract static class AbstractDateParser implements IDateParser {
		
		/**
		 * Slot indexes into _dimIdxs, _continuous and the members array. The order matters:
		 * createLastPeriodKey walks from CP down to CY, so finer parts can set borrow flags before
		 * coarser parts are visited.
		 */
		protected static final int CY = 0;
		protected static final int Y = 1;
		protected static final int Q = 2;
		protected static final int M = 3;
		protected static final int D = 4;
		protected static final int CP = 5;
		private static final int PART_COUNT = 6;
		
		private String _dateFieldName;
		protected int[] _dimIdxs = new int[PART_COUNT];
		protected boolean[] _continuous = new boolean[PART_COUNT];
		private CustomPeriod _customPeriod;
		private CustomPeriod _customYear;
		private Map<String, MemberWrap> _customPeriodSearcher;
		private Map<String, MemberWrap> _customYearSearcher;

		public AbstractDateParser(List<AnalyticalField> dimensionFields) {
			// Every slot starts absent; later code tests a slot with >= 0.
			for (int i = 0; i < PART_COUNT; ++i)
				_dimIdxs[i] = -1;
			// 反向遍历维度，同一部分取最前面的维度
			for (int i = dimensionFields.size() - 1; i >= 0; --i) {
				AnalyticalField field = dimensionFields.get(i);
				// Date fields fill Y, Q, M or D. Other fields count only when their meta field has
				// a valid custom period, which goes to CY or CP. Each of CY and CP keeps the first
				// match met in this reverse scan, which is the highest index.
				if (field.getDataType() == DataType.DATE) {
					tryToPushField(field, i);
				}
				else {
					CustomPeriod cp = field.getMetaField().getCustomPeriod();
					if (cp == null || !cp.isValid())
						continue;
					if (cp.isYear() && _customYear == null) {
						_customYear = cp;
						_dimIdxs[CY] = i;
					}
					if (!cp.isYear() && _customPeriod == null) {
						_customPeriod = cp;
						_dimIdxs[CP] = i;
					}
				}
			}
		}
		
		/**
		 * The combined forms (year-quarter, year-month, year-month-day) also mark their slot
		 * continuous; any other part is ignored.
		 */
		private void tryToPushField(AnalyticalField field, int dimIdx) {
			switch (field.getPartValue()) {
			case DATE_YEAR:
				tryToAccept(field, dimIdx, Y, false);
			    break;
			case DATE_QUARTER:
				tryToAccept(field, dimIdx, Q, false);
				break;
			case DATE_YQ:
				tryToAccept(field, dimIdx, Q, true);
				break;
			case DATE_MONTH:
				tryToAccept(field, dimIdx, M, false);
				break;
			case DATE_YM:
				tryToAccept(field, dimIdx, M, true);
				break;
			case DATE_DAY:
				tryToAccept(field, dimIdx, D, false);
				break;
			case DATE_YMD:
				tryToAccept(field, dimIdx, D, true);
				break;
			default:
			}
		}
		
		/**
		 * A repeated part overwrites the earlier slot, so in the reverse scan the lowest dimension
		 * index wins. A field is continuous when its form is combined or when it reports itself
		 * continuous.
		 */
		private void tryToAccept(
			AnalyticalField field, int dimIdx, int partIdx, boolean isContinue) {
			if (_dateFieldName != null &&
				!_dateFieldName.equals(field.getName()))
				return; // 时间混用，暂不支持
			_dimIdxs[partIdx] = dimIdx;
			_continuous[partIdx] =
				isContinue || field.isContinuous();
			_dateFieldName = field.getName();
		}
		
		@Override
		public final String getDateFieldFullName() {
			return _dateFieldName;
		}
		
		@Override
		public final boolean isCalculable() {
			// False only when no date field, custom period or custom year was found.
			return _dateFieldName != null ||
				_customPeriod != null || _customYear != null;
		}
		
		/**
		 * Builds the reverse lookup on first use and reuses it afterwards; it is only reached when
		 * the CP slot exists, so _customPeriod is set.
		 */
		protected final MemberWrap searchLastPeriod(Object member) {
			if (_customPeriodSearcher == null)
				_customPeriodSearcher = buildQuickSearcher(_customPeriod);
			return search(_customPeriodSearcher, member);
		}
		
		/**
		 * Example: with no enumeration, BigDecimal 2020 gives 2019. With an enumeration, stepping
		 * back from the first member wraps to the last one (isTail), so null is returned because
		 * no earlier year exists.
		 */
		protected final Object searchCustomLastYear(Object member) {
			if (_customYearSearcher == null)
				_customYearSearcher = buildQuickSearcher(_customYear);
			// 未定义枚举的纯数字年，上一年即数值减一
			if (_customYearSearcher.size() == 0 &&
				member instanceof BigDecimal)
				return ((BigDecimal) member).subtract(BigDecimal.ONE);
			MemberWrap last = search(_customYearSearcher, member);
			return last == null || last.isTail() ? null : last.getMember();
		}
		
		/**
		 * String members are looked up directly. BigDecimal members are looked up by toString, so
		 * the scale must match the enumerated text (2020.0 does not find 2020), and the result is
		 * converted back to BigDecimal so it keeps the input type. The same wrap instance is
		 * returned on every call, and its member is overwritten each time. Any other type gives
		 * null.
		 */
		private MemberWrap search(
			Map<String, MemberWrap> searcher, Object member) {
			if (member instanceof String) {
				MemberWrap wrap = searcher.get(member);
				if (wrap != null)
					wrap.setMember(wrap.getDefined());
				return wrap;
			}
			if (member instanceof BigDecimal) {
				MemberWrap wrap = searcher.get(member.toString());
				if (wrap != null)
					wrap.setMember(new BigDecimal(wrap.getDefined()));
				return wrap;
			}
			return null;
		}
		
		// 构建一个反向查询，为逻辑序列{ABCDEFG}构建一个代价为O(1)的反向检索器。
		private Map<String, MemberWrap> buildQuickSearcher(
			CustomPeriod customPeriod) {
			Map<String, MemberWrap> quickSearcher =
				new HashMap<String, MemberWrap>();
			CustomPeriod.Part part =
				customPeriod.getParts().get(0);
			// Only the first part's enumeration is used. A null enumeration leaves the map empty,
			// and searchCustomLastYear treats an empty map as plain numeric years.
			List<String> value = part.getEnumeration();
			if (value != null) {
				int c = value.size();
				for (int i = 0; i < c; ++i) {
					String me = value.get(i);
					MemberWrap last;
					if (i == 0) // 头指向尾（示例：若A的上一个为G而不是空）
						last = new MemberWrap(value.get(c - 1), true);
					else
						last = new MemberWrap(value.get(i - 1), false);
					quickSearcher.put(me, last); // {A->G,B->A,C->B,D->C,E->D,F->E,G->F}
				}
			}
			return quickSearcher;
		}
		
		/**
		 * Holds the previous member's text, whether reaching it wrapped from first to last, and
		 * the typed member filled in by search.
		 */
		protected static class MemberWrap {
			
			private String _defined;
			private boolean _isTail;
			private Object _member;
			
			public MemberWrap(String defined, boolean isTail) {
				_defined = defined;
				_isTail = isTail;
			}
			
			private String getDefined() {
				return _defined;
			}
			
			public boolean isTail() {
				return _isTail;
			}
			
			public void setMember(Object member) {
				_member = member;
			}
			
			public Object getMember() {
				return _member;
			}
			
		}
	}

	/**
	 * Turns this row's dimension key into the key of the row to compare with, or null when there
	 * is none.
	 */
	protected interface IDateParser {

		boolean isCalculable();

		String getDateFieldFullName();

		CompositeKey createAnotherDimensionKey(CompositeKey thisDimKey);

	}
	
	public interface IInterlineEnv {

		IExecuteContext createThisLineContext();
		
		void previousLine(CompositeKey dimKey);
		
		int getCurrentMeasureIndex();
		
		CompositeKey getThisLineDimension();
		
		Cuboid getCuboid();
		
	}
	
	/**
	 * Steps a key back one period. With setInterval(INSIDE_YEAR), any step that would leave the
	 * current year yields no key.
	 */
	static class LastPeriodDateParser extends AbstractDateParser {

		private Interval _interval;
		private boolean _isNeedFixDay;
		
		public LastPeriodDateParser(List<AnalyticalField> dimensionFields) {
			super(dimensionFields);
		}
		
		public void setInterval(Interval interval) {
			_interval = interval;
		}

		private boolean isInsideYear() {
			return _interval == Interval.INSIDE_YEAR;
		}
		
		/**
		 * Hook for subclasses to reject a candidate key; returning false makes
		 * createAnotherDimensionKey step back again from that candidate. The default accepts the
		 * first candidate.
		 */
		protected boolean isAccepted(CompositeKey dimKeyToCheckExist, Object[] dateMembers) {
			return true;
		}
		
		@Override
		public CompositeKey createAnotherDimensionKey(
			CompositeKey thisDimKey) {
			// Every visited key is recorded, so a chain that comes back to an earlier key, for
			// example a wrapping custom period, returns null instead of looping forever.
			Set<CompositeKey> routed = new HashSet<CompositeKey>();
			boolean isTryAgain = true;
			try {
				CompositeKey current = thisDimKey;
				Object[] dateMembers;
				while (isTryAgain) {
					routed.add(current);
					dateMembers = new Object[_dimIdxs.length];
					current = createLastPeriodKey(current, dateMembers);
					if (current == null || routed.contains(current))
						return null;
					isTryAgain = !isAccepted(current, dateMembers);
				}
				return current;
			}
			catch (OutsideIntervalException ex) {
				return null;
			}
		}
		
		/**
		 * The first pass copies each present part's member and sets period to the finest present
		 * slot. The second pass goes from finest to coarsest: the finest part is always stepped,
		 * and a coarser part is stepped only if a finer one set its borrow flag. Example with year
		 * and month dimensions at 2020 and January: the month becomes December with borrow[Y] set,
		 * then the year becomes 2019.
		 */
		private CompositeKey createLastPeriodKey(
			CompositeKey thisDimKey, Object[] members)
			throws OutsideIntervalException {
			// Reset on each call; dayForLastPeriod sets it when the day underflows so that fixDay
			// can clamp the day.
			_isNeedFixDay = false;
			int period = -1;
			for (int partIdx = 0; partIdx < _dimIdxs.length; ++partIdx) {
				int dimIdx = _dimIdxs[partIdx];
				Object member = null;
				if (dimIdx >= 0) {
					member = thisDimKey.getMember(dimIdx);
					period = partIdx;
				}
				members[partIdx] = member;
			}
			boolean[] borrow = new boolean[_dimIdxs.length];
			for (int partIdx = _dimIdxs.length - 1; partIdx >= 0; --partIdx) {
				int dimIdx = _dimIdxs[partIdx];
				if (dimIdx >= 0) {
					Object member = members[partIdx];
					if (member == null) // 比如时间和自定义周期混用
						return null;
					if (partIdx == CP && period == CP) {
						member = searchCustomPeriod(member, borrow);
					} else if (partIdx == D && period == D) {
						// A continuous day is a full date, so Calendar arithmetic handles month
						// and year changes; a plain day only has its day number decremented.
						if (_continuous[D])
							member = ymdForLastPeriod(member, borrow);
						else
							member = dayForLastPeriod(member, borrow);
					} else if (partIdx == M && // 临近的这样计算“X月”
							(period == M || borrow[M])) {
						member = monthForLastPeriod(member, borrow);
					} else if (partIdx == Q && // 临近的这样计算“X季度”
							(period == Q || borrow[Q])) {
						member = quarterForLastPeriod(member, borrow);
					} else if (partIdx == Y && // 临近的这样计算“Y年”
							(period == Y || borrow[Y])) {
						// Stepping the year always leaves the year, so INSIDE_YEAR stops here.
						if (isInsideYear())
							throw new OutsideIntervalException();
						member = yearForLastPeriod(member);
					} else if (partIdx == CY &&
						(period == CY || borrow[CY])) {
						if (isInsideYear())
							throw new OutsideIntervalException();
						member = searchCustomLastYear(member);
					}
					members[partIdx] = member;
				}
			}
			// Runs after every part is stepped, so it reads the month that is already the previous
			// one.
			fixDay(members);
			// Rebuilds the key in the original dimension order: dimensions mapped to a slot take
			// the stepped member, and all others are copied unchanged.
			CompositeKey another = new CompositeKey();
			int c = thisDimKey.getMemberCount();
			for (int i = 0; i < c; ++i) {
				int partIdx = -1;
				for (int j = 0; j < _dimIdxs.length; ++j)
					if (i == _dimIdxs[j]) {
						partIdx = j;
						break;
					}
				Object member = partIdx < 0 ?
					thisDimKey.getMember(i) : members[partIdx];
				another.addMember(member);
			}
			return another;
		}
		
		/*
		 * (Start with 1)
		 *   a. 2月为28天，闰年为29天。
		 *   b. 1、3、5、7、8、10、12月为31天。
		 *   c. 其他月份为30天。
		 */
		private void fixDay(Object[] members) {
			// Acts only after a day underflow and only with a month dimension holding a Calendar.
			// Example: day 1 of March becomes day 31, the month borrows to February, and the day
			// is set to 28, or 29 in a leap year. A leap year is only detected when a year
			// dimension is present.
			if (!_isNeedFixDay ||
				_dimIdxs[M] < 0 ||
				!(members[M] instanceof Calendar))
				return;
			Calendar calendar = (Calendar) members[M];
			int month = calendar.get(Calendar.MONTH) + 1;
			int day;
			if (month == 2) {
				day = 28;
				if (_dimIdxs[Y] >= 0 &&
					members[Y] instanceof Calendar) {
					int year = ((Calendar) members[Y]).get(Calendar.YEAR);
					if (isLeapYear(year))
						day = 29;
				}
			}
			else if (isBigMonth(month)) {
				day = 31;
			}
			else {
				day = 30;
			}
			Calendar dayCalendar = (Calendar) members[D];
			dayCalendar.set(Calendar.DAY_OF_MONTH, day);
		}
		
		/**
		 * Gregorian rule: 1900 is not a leap year, while 2000 and 2024 are.
		 */
		private boolean isLeapYear(int year) {
			if (year % 100 == 0)
				return year % 400 == 0;
			return year % 4 == 0;
		}
		
		/**
		 * Months with 31 days are the odd months up to July and the even months from August; 7 and
		 * 8 are both true, 9 is false.
		 */
		private boolean isBigMonth(int month) {
			if (month < 8)
				return month % 2 == 1;
			return month % 2 == 0;
		}
		
		private Object dayForLastPeriod(
			Object member, boolean[] borrow) {
			// The summary member is checked with ==, so only that same String instance matches. It
			// is kept unchanged and passes the step up to the nearest present month, quarter or
			// year.
			if (member == "com.dornemex.abi.All") {
				if (_dimIdxs[M] >= 0) {
					borrow[M] = true;
				}
				else if (_dimIdxs[Q] >= 0) {
					borrow[Q] = true;
				}
				else if (_dimIdxs[Y] >= 0) {
					borrow[Y] = true;
				}
				return member; // 汇总成员：向上一级借位
			}
			if (!(member instanceof Calendar))
				return null;
			Calendar calendar = (Calendar) member;
			int year = calendar.get(Calendar.YEAR);
			int calendarMonth = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			--day;
			// Day 0 means the previous month: the day becomes 31 and the month borrows, and fixDay
			// later clamps the day to the borrowed month's length.
			if (day < 1) { // 跨月处理
				_isNeedFixDay = true;
				day = 31; // for fixDay
				if (_dimIdxs[M] >= 0)
					borrow[M] = true;
			}
			// The member is cloned so the Calendar inside the key is not changed.
			Calendar inst = (Calendar) calendar.clone();
			inst.set(year, calendarMonth, day);
			return inst;
		}
		
		private Object ymdForLastPeriod(
			Object member, boolean[] borrow) throws OutsideIntervalException {
			if (member == "com.dornemex.abi.All") {
				if (_dimIdxs[M] >= 0) {
					borrow[M] = true;
				}
				else if (_dimIdxs[Q] >= 0) {
					borrow[Q] = true;
				}
				else if (_dimIdxs[Y] >= 0) {
					borrow[Y] = true;
				}
				return member; // 汇总成员：向上一级借位
			}
			if (!(member instanceof Calendar))
				return null;
			Calendar calendar = (Calendar) member;
			Calendar inst = (Calendar) calendar.clone();
			// Example: 2021-01-01 becomes 2020-12-31. The month changed to 11, so the month
			// borrows, the quarter borrows because (11+1)%3==0, and the year borrows, each only
			// when its dimension is present.
			inst.add(Calendar.DATE, -1);
			if (isInsideYear() &&
				inst.get(Calendar.YEAR) != calendar.get(Calendar.YEAR))
				throw new OutsideIntervalException();
			int calendarMonth = inst.get(Calendar.MONTH);
			if (calendarMonth != calendar.get(Calendar.MONTH)) {
				if (_dimIdxs[M] >= 0)
					borrow[M] = true;
				if (_dimIdxs[Q] >= 0 && (calendarMonth + 1) % 3 == 0)
					borrow[Q] = true;
				if (_dimIdxs[Y] >= 0 && calendarMonth == 11) // 0-11
					borrow[Y] = true;
			}
			return inst;
		}
		
		private Object monthForLastPeriod(
			Object member, boolean[] borrow) throws OutsideIntervalException {
			if (member == "com.dornemex.abi.All") {
				if (_dimIdxs[Q] >= 0) {
					borrow[Q] = true;
				}
				else if (_dimIdxs[Y] >= 0) {
					borrow[Y] = true;
				}
				return member; // 汇总成员：向上一级借位
			}
			if (!(member instanceof Calendar))
				return null;
			Calendar calendar = (Calendar) member;
			int year = calendar.get(Calendar.YEAR);
			// Uses 1-based months. Landing on month 3, 6, 9 or 12, or on 0 when stepping from
			// January, means the quarter changed. Example: April (4) becomes 3 and the quarter
			// borrows.
			int month = calendar.get(Calendar.MONTH) + 1;

			--month;
			if (_dimIdxs[Q] >= 0 && month % 3 == 0)
				borrow[Q] = true;
			// From January with a year dimension, the month becomes December and the year borrows.
			// The year inside this Calendar is lowered only when the month is continuous. The
			// result is always the first day of the month at midnight.
			if (month < 1) { // 跨年处理
				if (isInsideYear())
					throw new OutsideIntervalException();
				if (_dimIdxs[Y] >= 0) {
					if (_continuous[M])
						--year; // 若半开则上一个月意味着上一年
					month = 12;
					borrow[Y] = true;
				}
			}
			Calendar inst = CalendarUtil.create();
			inst.set(year, month - 1, 1, 0, 0, 0);
			inst.set(Calendar.MILLISECOND, 0);
			return inst;
		}
		
		private Object quarterForLastPeriod(
			Object member, boolean[] borrow) throws OutsideIntervalException {
			if (member == "com.dornemex.abi.All") {
				// borrow[Y] is set even without a year dimension; the Y slot is then skipped
				// because its index is -1.
				borrow[Y] = true;
				return member; // 汇总成员：向上一级借位
			}
			if (!(member instanceof Calendar)) // 例如混用
				return null;
			Calendar calendar = (Calendar) member;
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;

			// A quarter is held as a month and stepped back three months. Example: month 2 becomes
			// -1, then 11 with the year borrowing.
			month -= 3;
			if (month < 1) { // 跨年处理
				if (isInsideYear())
					throw new OutsideIntervalException();
				if (_dimIdxs[Y] >= 0) {
					if (_continuous[Q])
						--year; // 若半开则上一个季度意味着上一年
					month += 12;
					borrow[Y] = true;
				}
			}
			Calendar inst = CalendarUtil.create();
			inst.set(year, month - 1, 1, 0, 0, 0);
			inst.set(Calendar.MILLISECOND, 0);
			return inst;
		}
		
		/**
		 * A non-Calendar member gives null, which is put into the key as is.
		 */
		private Object yearForLastPeriod(Object member) {
			if (member instanceof Calendar) {
				Calendar calendar = (Calendar) member;
				int year = calendar.get(Calendar.YEAR);
				--year;
				calendar = (Calendar) calendar.clone();
				calendar.set(Calendar.YEAR, year);
				return calendar;
			}
			return null;
		}
		
		private Object searchCustomPeriod(
			Object member, boolean[] borrow) {
			MemberWrap last = searchLastPeriod(member);
			if (last == null)
				return null;
			// Wrapping from the first enumerated member to the last borrows from the month, else
			// the quarter, else the year and custom year. With none of these present there is no
			// previous period and null is returned.
			if (last.isTail()) {
				if (_dimIdxs[M] >= 0)
					borrow[M] = true;
				else if (_dimIdxs[Q] >= 0)
					borrow[Q] = true;
				else {
					boolean isFound = false;
					if (_dimIdxs[Y] >= 0) {
						borrow[Y] = true;
						isFound = true;
					}
					if (_dimIdxs[CY] >= 0) {
						borrow[CY] = true;
						isFound = true;
					}
					if (!isFound)
						return null;
				}
			}
			return last.getMember();
		}
		
		/**
		 * Thrown only when INSIDE_YEAR blocks a year change, and always caught in
		 * createAnotherDimensionKey.
		 */
		private static class OutsideIntervalException extends Exception {
			
		}
		
		public enum Interval {

			INSIDE_YEAR("Y");
			
			private String _written;
			
			private Interval(String written) {
				_written = written;
			}
			
			String getWritten() {
				return _written;
			}
			
			/**
			 * Matches the written code ignoring case; non-strings and unknown text give null,
			 * which leaves the parser free to cross years.
			 */
			public static Interval parseString(Object value) {
				if (value instanceof String) {
					String written = (String) value;
					for (Interval inst : values())
						if (inst.getWritten().equalsIgnoreCase(written))
							return inst;
				}
				return null;
			}

		}

	}

}
