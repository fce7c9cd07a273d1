/*
 * Turns a relative offset, a period plus a count from now, into a millisecond value aligned to
 * what the UI shows for a date field. resolveToMillis dispatches on the field part. Day, month and
 * quarter parts cycle one calendar field on its own and pin the result into 1970. Every other part
 * shifts the current date by the period, snaps to the start or end of the field part's year, month
 * or quarter, and trims to midnight. All calendars come from CalendarUtil.createNow, so zone and
 * locale are whatever it supplies.
 */
package com.dornemex.abi.core.model.analysis.common.filter.model;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.core.model.analysis.common.PartValue;

import java.util.Calendar;

/**
 * UI 对齐的相对日期解析策略。
 *
 * <p>纯日/纯月/纯季模式下周期独立循环，只用对应字段，不进入年份计算；
 * 其他情况按完整日期偏移后对齐到字段分段边界。
 */
public final class UiAlignedRelativeDateResolver {

    private UiAlignedRelativeDateResolver() {
        // 工具类，禁止实例化
    }

    /**
     * 将相对日期解析为具体毫秒时间。
     *
     * @param period        周期（Minute/Hour/Day/Week/Month/Quarter/Year）
     * @param fromNowOn     偏移量（0=当前，负数=过去，正数=未来）
     * @param isStart       是否范围起点（true=起点，false=终点）
     * @param fieldPartValue 字段分段值，可为null；DATE_DAY/DATE_MONTH/DATE_QUARTER 走纯日/月/季循环
     * @return 解析后的毫秒时间（精确到当天 00:00:00.000）
     */
    public static long resolveToMillis(String period, Integer fromNowOn, boolean isStart, PartValue fieldPartValue) {
        // The pure day, month and quarter branches ignore the period and use only fromNowOn, which
        // is unboxed to int and so must be non-null.
        RelativeDateRange.RelativePeriodEnum p = RelativeDateRange.RelativePeriodEnum.fromPersistance(period);

        // 纯日模式：只计算 1~31 循环
        if (fieldPartValue == PartValue.DATE_DAY) {
            return resolvePureDayMillis(fromNowOn);
        }

        // 纯月模式：只计算 1~12 循环
        if (fieldPartValue == PartValue.DATE_MONTH) {
            return resolvePureMonthMillis(fromNowOn);
        }

        // 纯季模式：只计算 0~3 循环
        if (fieldPartValue == PartValue.DATE_QUARTER) {
            return resolvePureQuarterMillis(fromNowOn);
        }

        // 其他情况：按完整日期处理
        Calendar cal = CalendarUtil.createNow();
        // Full-date example: period Month, offset -1, field DATE_YM, end bound, on 2024-03-15
        // gives 2024-02-15, then 2024-02-29 at midnight.
        applyOffset(cal, p, fromNowOn);
        snapToFieldPartBoundary(cal, fieldPartValue, isStart);
        return truncateToDay(cal.getTimeInMillis());
    }

    /**
     * 纯日模式：日期部分独立循环 1~31
     *
     * @param offsetDays 偏移天数
     * @return 毫秒时间（年=1970, 月=1, 日=计算值）
     */
    private static long resolvePureDayMillis(int offsetDays) {
        Calendar now = CalendarUtil.createNow();
        // Java's % keeps the dividend's sign, so the sum is reduced, shifted by 31 and reduced
        // again to land in 0..30 before adding 1. For example, day 5 with offset -7 gives
        // (4-7)%31=-3, +31=28, so day 29. Every month is treated as 31 days.
        int baseDay = now.get(Calendar.DAY_OF_MONTH);
        // 1~31 循环（不考虑月份长度，纯逻辑展示）
        int newDay = (((baseDay - 1 + offsetDays) % 31) + 31) % 31 + 1;

        Calendar c = CalendarUtil.createNow();
        c.set(1970, 0, newDay, 0, 0, 0);
        // The six-argument Calendar.set leaves MILLISECOND at the current time's value, so it is
        // cleared here to make the result stable.
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 纯月模式：月份独立循环 1~12
     *
     * @param offsetMonths 偏移月数
     * @return 毫秒时间（年=1970, 月=计算值, 日=1）
     */
    private static long resolvePureMonthMillis(int offsetMonths) {
        Calendar now = CalendarUtil.createNow();
        int baseMonth = now.get(Calendar.MONTH); // 0~11
        // Same double-modulo wrap over 0..11: February (1) with offset -3 gives -2, then 10, so 1
        // November 1970.
        int newMonth = ((baseMonth + offsetMonths) % 12 + 12) % 12;

        Calendar c = CalendarUtil.createNow();
        c.set(1970, newMonth, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 纯季模式：季度独立循环 0~3
     *
     * @param offsetQuarters 偏移季度数
     * @return 毫秒时间（年=1970, 月=1/4/7/10, 日=1）
     */
    private static long resolvePureQuarterMillis(int offsetQuarters) {
        Calendar now = CalendarUtil.createNow();
        // Integer division maps months 0-2, 3-5, 6-8 and 9-11 to quarters 0-3. For example, August
        // (7) is quarter 2, and offset +3 wraps (2+3)%4 to 1, giving month 3, so 1 April 1970.
        int baseQuarter = now.get(Calendar.MONTH) / 3; // 0~3
        int newQuarter = ((baseQuarter + offsetQuarters) % 4 + 4) % 4;

        Calendar c = CalendarUtil.createNow();
        c.set(1970, newQuarter * 3, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 将毫秒时间归一化到当天 00:00:00.000
     */
    public static long truncateToDay(long ms) {
        // The date part of ms is kept in the zone of CalendarUtil's calendar, while hour, minute,
        // second and millisecond are zeroed.
        Calendar c = CalendarUtil.createNow();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 应用周期偏移。
     */
    private static void applyOffset(Calendar cal, RelativeDateRange.RelativePeriodEnum period, int n) {
        // Quarter is three months and Week is seven days. Calendar.add clamps the day, so Month -1
        // from 31 March lands on the last day of February. Hour and Minute offsets can cross
        // midnight and change the date that is trimmed later. An unlisted period throws.
        switch (period) {
            case Year:
                cal.add(Calendar.YEAR, n);
                break;
            case Quarter:
                cal.add(Calendar.MONTH, 3 * n);
                break;
            case Month:
                cal.add(Calendar.MONTH, n);
                break;
            case Week:
                cal.add(Calendar.DAY_OF_MONTH, 7 * n);
                break;
            case Day:
                cal.add(Calendar.DAY_OF_MONTH, n);
                break;
            case Hour:
                cal.add(Calendar.HOUR_OF_DAY, n);
                break;
            case Minute:
                cal.add(Calendar.MINUTE, n);
                break;
            default:
                throw new RuntimeException("Unknown Period: " + period);
        }
    }

    /**
     * 按字段分段快照到边界。
     *
     * @param c    日历
     * @param fieldPartValue 字段分段值
     * @param isStart 是否为起点（起点取周期首日，终点取周期末日）
     */
    private static void snapToFieldPartBoundary(Calendar c, PartValue fieldPartValue, boolean isStart) {
        // A null or DATE_EXACT part is treated as DATE_YMD, which reaches the default branch and
        // only clears the time.
        PartValue pv = (fieldPartValue == null || fieldPartValue == PartValue.DATE_EXACT)
            ? PartValue.DATE_YMD
            : fieldPartValue;

        switch (pv) {
            case DATE_YEAR: {
                // Year parts span the whole year: the start bound is 1 January and the end bound
                // is 31 December of the offset year.
                int y = c.get(Calendar.YEAR);
                if (isStart) {
                    c.set(y, Calendar.JANUARY, 1, 0, 0, 0);
                } else {
                    c.set(y, Calendar.DECEMBER, 31, 0, 0, 0);
                }
                c.set(Calendar.MILLISECOND, 0);
                break;
            }
            case DATE_MONTH:
            case DATE_YM: {
                int y = c.get(Calendar.YEAR);
                int m = c.get(Calendar.MONTH);
                if (isStart) {
                    c.set(y, m, 1, 0, 0, 0);
                } else {
                    // getActualMaximum reads the month currently in the calendar, which is still
                    // the offset month here, for example 29 for February 2024 or 30 for April.
                    int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    c.set(y, m, last, 0, 0, 0);
                }
                c.set(Calendar.MILLISECOND, 0);
                break;
            }
            case DATE_QUARTER:
            case DATE_YQ: {
                int y = c.get(Calendar.YEAR);
                int q0 = c.get(Calendar.MONTH) / 3;
                int mStart = q0 * 3;
                if (isStart) {
                    c.set(y, mStart, 1, 0, 0, 0);
                } else {
                    // The calendar is first moved to day 1 of the quarter's last month, so that
                    // getActualMaximum measures that month. For example, from 15 May, mStart 3 and
                    // mEnd 5 give 1 June, maximum 30, so the result is 30 June.
                    int mEnd = mStart + 2;
                    c.set(y, mEnd, 1, 0, 0, 0);
                    int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    c.set(y, mEnd, last, 0, 0, 0);
                }
                c.set(Calendar.MILLISECOND, 0);
                break;
            }
            // Covers DATE_YMD and any other part not listed above: the offset date is kept and
            // only the time of day is cleared.
            default:
                // 完整日期或年月日：精确到天
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                break;
        }
    }
}
