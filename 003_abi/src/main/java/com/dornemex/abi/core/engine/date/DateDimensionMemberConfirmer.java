/*
 * Maps a timestamp to a Calendar that stands for its bucket, such as a year, quarter, month, day
 * or second. The bucket is chosen by the field's part value and by whether the field is
 * continuous. Each bucket is kept as a TimePeriod in a BalanceBinaryTree, so a later timestamp in
 * the same bucket finds it by search instead of building it again. confirm first remaps
 * non-continuous quarter, month and day keys onto a fixed year, then searches; on a miss it builds
 * the period with createTimePeriod and inserts it. Non-continuous year, quarter and month buckets
 * follow the field's fiscal-year start.
 */
package com.dornemex.abi.core.engine.date;

import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.Calendar;

/**
 * 确认时间维度成员
 */
public class DateDimensionMemberConfirmer {

    /**
     * 参与到平衡二叉树运算的最小时间戳。
     */
    private static final long MIN_TIMESTAMP = -2305843009213693951L;

    /**
     * 参与到平衡二叉树运算的最大时间戳。
     */
    private static final long MAX_TIMESTAMP = 2305843009213693951L;

    /**
     * Tree node over one TimePeriod: insertion orders periods by position on the time line, and
     * search matches a raw millisecond key against the period's half-open range.
     */
    private static class Node
            extends BalanceBinaryTree.AbstractTreeNode<TimePeriod, Long> {

        private TimePeriod _period;

        public Node(TimePeriod period) {

            _period = period;
        }

        @Override
        public TimePeriod getValue() {

            return _period;
        }

        @Override
        public int compareValue(TimePeriod value) {

            // Example: inserting [10, 20) against a node holding [20, 30) gives -1 because it ends
            // where this one starts, and [30, 40) gives 1. Identical bounds give 0, and any
            // partial overlap throws RuntimeException.
            if (value.getStartTime() == _period.getStartTime()
                    && value.getEndTime() == _period.getEndTime()) {
                return 0;
            } else if (value.getEndTime() <= _period.getStartTime()) {
                return -1;
            } else if (value.getStartTime() >= _period.getEndTime()) {
                return 1;
            } else {
                throw new RuntimeException("TimePeriod must be nonoverlapping.");
            }
        }

        @Override
        public int checkInside(Long value) {

            return _period.checkInside(value);
        }
    }

    private AnalyticalField _field;

    private BalanceBinaryTree<TimePeriod, Long> _tree = new BalanceBinaryTree<TimePeriod, Long>();

    /**
     * Scratch calendar shared by readIfOnlyPart, createTimePeriod and their helpers; each sets its
     * time before reading, so its content between calls carries no meaning.
     */
    private Calendar _tempCalendar;

    public DateDimensionMemberConfirmer(AnalyticalField field) {

        // Every bucket depends on the part value, so a field without one is rejected.
        if (field.getPartValue() == null) {
            throw new IllegalArgumentException("PartValue of date must be clear.");
        }

        _field = field;

        _tempCalendar = CalendarUtil.create();
    }

    public Calendar confirm(long timestamp) {

        // 如果是超出范围的值，不做处理
        if (timestamp < MIN_TIMESTAMP || timestamp > MAX_TIMESTAMP) {
            return null;
        }

        // The search key may be moved onto a fixed year, while a period built on a miss still
        // comes from the original timestamp.
        long timestampForSearch = readIfOnlyPart(timestamp);

        BalanceBinaryTree.AbstractTreeNode<TimePeriod, Long> node = _tree.search(timestampForSearch);
        if (node == null) {
            TimePeriod period = createTimePeriod(timestamp);
            node = new Node(period);

            _tree.insert(node);
        }

        TimePeriod timePeriod = node.getValue();

        // Every timestamp that lands in the same period gets back the same Calendar instance, the
        // one stored when the period was created.
        return timePeriod.getReadableCalendar();
    }

    /**
     * 如果只取部分的时间值，将时间映射到固定年份中，以便查找对应的时间段。<br/>
     */
    private long readIfOnlyPart(long timestamp) {

        // Only non-continuous quarter, month and day parts are remapped, onto the same fixed years
        // that getFiscalableQuarter, getFiscalableMonth and getDayAtMonth use, so the key falls
        // inside the period they build.
        if (!_field.isContinuous()) {

            switch (_field.getPartValue()) {
                case DATE_QUARTER:
                    timestamp = readForOnlyQuarter(timestamp);
                    break;

                case DATE_MONTH:
                    timestamp = readForOnlyMonth(timestamp);
                    break;

                case DATE_DAY:
                    timestamp = readForOnlyDay(timestamp);
                    break;

                default:
            }
        }

        return timestamp;
    }

    private TimePeriod createTimePeriod(long timestamp) {

        _tempCalendar.setTimeInMillis(timestamp);

        // The set calls below reset hour, minute and second but not milliseconds, so clearing them
        // here keeps every period boundary on a whole second.
        _tempCalendar.set(Calendar.MILLISECOND, 0);

        // Continuous fields keep the real year, so quarter and month become year-quarter and
        // year-month periods, and any other part becomes a day.
        if (_field.isContinuous()) {

            switch (_field.getPartValue()) {
                case DATE_QUARTER:
                case DATE_YQ:
                    return getYQ(_tempCalendar);

                case DATE_MONTH:
                case DATE_YM:
                    return getYM(_tempCalendar);

                case DATE_YEAR:
                    return getYear(_tempCalendar);

                default: // YMD
                    return getYMD(_tempCalendar);
            }
        } else { //　非连续

            switch (_field.getPartValue()) {
                case DATE_QUARTER:
                    return getFiscalableQuarter(_tempCalendar);

                case DATE_MONTH:
                    return getFiscalableMonth(_tempCalendar);

                case DATE_DAY:
                    return getDayAtMonth(_tempCalendar);

                case DATE_YEAR:
                    return getFiscalableYear(_tempCalendar);

                case DATE_YQ:
                    return getYQ(_tempCalendar);

                case DATE_YM:
                    return getYM(_tempCalendar);

                case DATE_YMD:
                    return getYMD(_tempCalendar);

                case DATE_EXACT:
                    return createSecondPeriod(_tempCalendar);

                default:
                    return null;
            }
        }
    }

    /*
     * 以下函数是对某一个时间段进行创建对象
     */
    private static TimePeriod createYearPeriod(Calendar temp, int year) {

        // Each create method copies the calendar at the start time before reusing temp to compute
        // the exclusive end, so the stored calendar marks the period's start.
        temp.set(year, Calendar.JANUARY, 1, 0, 0, 0);

        long startTime = temp.getTimeInMillis();

        Calendar calendar = CalendarUtil.copyNewInstance(temp);

        temp.set(year + 1, Calendar.JANUARY, 1, 0, 0, 0);

        long endTime = temp.getTimeInMillis();

        return new TimePeriod(startTime, endTime, calendar);
    }

    private static TimePeriod createQuarterPeriod(Calendar temp, int year, int month) {

        // Example: month 7 (August) gives 7 / 3 * 3 = 6, so the quarter runs from July 1 to
        // October 1; for the last quarter the end month 12 relies on the calendar rolling into
        // January of the next year.
        int monthOfQuarterStart = month / 3 * 3;

        temp.set(year, monthOfQuarterStart, 1, 0, 0, 0);

        long startTime = temp.getTimeInMillis();

        Calendar calendar = CalendarUtil.copyNewInstance(temp);

        temp.set(year, monthOfQuarterStart + 3, 1, 0, 0, 0);

        long endTime = temp.getTimeInMillis();

        return new TimePeriod(startTime, endTime, calendar);
    }

    private static TimePeriod createMonthPeriod(Calendar temp, int year, int month) {

        temp.set(year, month, 1, 0, 0, 0);

        long startTime = temp.getTimeInMillis();

        Calendar calendar = CalendarUtil.copyNewInstance(temp);

        temp.set(year, month + 1, 1, 0, 0, 0);

        long endTime = temp.getTimeInMillis();

        return new TimePeriod(startTime, endTime, calendar);
    }

    private static TimePeriod createDayPeriod(Calendar temp, int year, int month, int day) {

        temp.set(year, month, day, 0, 0, 0);

        long startTime = temp.getTimeInMillis();

        Calendar calendar = CalendarUtil.copyNewInstance(temp);

        temp.set(year, month, day + 1, 0, 0, 0);

        long endTime = temp.getTimeInMillis();

        return new TimePeriod(startTime, endTime, calendar);
    }

    private static TimePeriod createSecondPeriod(Calendar temp) {

        long startTime = temp.getTimeInMillis();

        Calendar calendar = CalendarUtil.copyNewInstance(temp);

        // Adds one second, so the period spans exactly 1000 milliseconds from the truncated start.
        temp.set(Calendar.SECOND, temp.get(Calendar.SECOND) + 1);

        long endTime = temp.getTimeInMillis();

        return new TimePeriod(startTime, endTime, calendar);
    }

    private int getFiscalYearStart() {

        // Turns the field's 1-based month into a Calendar month, and any value outside 1 to 12
        // falls back to January. Example: 4 gives Calendar.APRIL (3), while 0 or 13 give January.
        int fys = _field.getFiscalYearStart() - 1;

        return (fys >= Calendar.JANUARY && fys <= Calendar.DECEMBER) ? //
                fys
                : Calendar.JANUARY;
    }

    /**
     * With a fiscal start after January, the period runs from the fiscal start month in one year
     * to the same month in the next, and is labelled by January 1 of the year it ends in. Example:
     * with an April start, a May 2020 timestamp gives April 1, 2020 to April 1, 2021, labelled
     * 2021. A February 2020 timestamp gives April 1, 2019 to April 1, 2020, labelled 2020.
     */
    private TimePeriod getFiscalableYear(Calendar temp) {

        int year = temp.get(Calendar.YEAR);

        int fystart = getFiscalYearStart();
        if (fystart > Calendar.JANUARY) {
            int startTimeYear = year;
            int endTimeYear = year;
            int month = temp.get(Calendar.MONTH);
            if (month >= fystart) {
                year += 1;  /*对于12月来说，要获取第二年的财政年*/
                endTimeYear = year;
            } else {
                startTimeYear = year - 1;
            }

            temp.set(year, Calendar.JANUARY, 1, 0, 0, 0);
            Calendar calendar = CalendarUtil.copyNewInstance(temp);
            // Hour, minute and second stay zero from the set above, so both bounds fall at
            // midnight.
            temp.set(startTimeYear, fystart, 1);
            long startTime = temp.getTimeInMillis();
            temp.set(endTimeYear, fystart, 1);
            long endTime = temp.getTimeInMillis();

            return new TimePeriod(startTime, endTime, calendar);
        }

        return createYearPeriod(temp, year);
    }

    private TimePeriod getFiscalableQuarter(Calendar temp) {

        // Every year shares one fixed year, and the month is shifted so that the fiscal start
        // becomes January. Example: with an April start, May gives (4 - 3 + 12) % 12 = 1, which
        // lands in the first quarter, January 1 to April 1.
        int year = 2018;
        int month = temp.get(Calendar.MONTH);
        int fystart = getFiscalYearStart();
        if (fystart > Calendar.JANUARY) {
            month = (month - fystart + 12) % 12;
        }

        return createQuarterPeriod(temp, year, month);
    }

    private long readForOnlyQuarter(long timestamp) {

        _tempCalendar.setTimeInMillis(timestamp);

        int year = 2018;
        int month = _tempCalendar.get(Calendar.MONTH);
        int fystart = getFiscalYearStart();
        if (fystart > Calendar.JANUARY) {
            month = (month - fystart + 12) % 12;
        }

        // Keeps the time of day, which still falls inside the quarter built from the first day of
        // its start month.
        _tempCalendar.set(year, month, 1);

        return _tempCalendar.getTimeInMillis();
    }

    private TimePeriod getFiscalableMonth(Calendar temp) {

        // Months from the fiscal start onward move to the year before, so in the tree they sort in
        // fiscal order. Example: with an April start, April lands in the earlier year and March in
        // the later one, so April comes first.
        int year = 2016;
        int month = temp.get(Calendar.MONTH);
        int fystart = getFiscalYearStart();
        if (fystart > Calendar.JANUARY) {
            // 财政年开始后的月份排在前一年，使月份按财政年顺序排列
            if (month >= fystart) {
                year--;
            }
        }
        return createMonthPeriod(temp, year, month);
    }

    private long readForOnlyMonth(long timestamp) {

        _tempCalendar.setTimeInMillis(timestamp);

        int year = 2016;
        int month = _tempCalendar.get(Calendar.MONTH);
        int fystart = getFiscalYearStart();
        if (fystart > Calendar.JANUARY) {
            if (month >= fystart) {
                year--;
            }
        }

        _tempCalendar.set(year, month, 1);

        return _tempCalendar.getTimeInMillis();
    }

    /**
     * Every date is placed in January of a fixed year; January has 31 days, so any day of the
     * month keeps its number without rolling into February.
     */
    private TimePeriod getDayAtMonth(Calendar temp) {

        int year = 2018;
        int month = Calendar.JANUARY;
        int day = temp.get(Calendar.DAY_OF_MONTH);

        return createDayPeriod(temp, year, month, day);
    }

    private long readForOnlyDay(long timestamp) {

        _tempCalendar.setTimeInMillis(timestamp);

        int year = 2018;
        int month = Calendar.JANUARY;
        int day = _tempCalendar.get(Calendar.DAY_OF_MONTH);

        _tempCalendar.set(year, month, day);

        return _tempCalendar.getTimeInMillis();
    }

    private TimePeriod getYear(Calendar temp) {

        int year = temp.get(Calendar.YEAR);

        return createYearPeriod(temp, year);
    }


    private TimePeriod getYQ(Calendar temp) {

        int year = temp.get(Calendar.YEAR);
        int month = temp.get(Calendar.MONTH);

        return createQuarterPeriod(temp, year, month);
    }

    private TimePeriod getYM(Calendar temp) {

        int year = temp.get(Calendar.YEAR);
        int month = temp.get(Calendar.MONTH);

        return createMonthPeriod(temp, year, month);
    }

    private TimePeriod getYMD(Calendar temp) {

        int year = temp.get(Calendar.YEAR);
        int month = temp.get(Calendar.MONTH);
        int day = temp.get(Calendar.DAY_OF_MONTH);

        return createDayPeriod(temp, year, month, day);
    }
}
