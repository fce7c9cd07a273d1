/*
 * Decides whether an Excel numeric cell holds a date or time, and formats raw numbers with POI's
 * DataFormatter. isDateCell checks the cell type first, then POI's own date detection, then two
 * fixed sets of format ids, and last a per-thread set of localized time format strings. A thread
 * that calls isDateCell keeps that set until clearThreadLocalCache runs on it.
 */
package com.dornemex.abi.table.util;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;

import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 提供方法,满足apache-poi 只支持部分内置的 numFmtId 所编写工具类。
 */
public class ExcelDataUtil
{

    /**
     * Format ids that isDateCell treats as dates even when DateUtil rejects them. The set is
     * filled once in the static block and only read afterwards.
     */
    private static final Set<Integer> POI_UNSUPPORT_DATE_ID_SETS = new HashSet<>();

    private static final Set<Integer> POI_UNSUPPORT_TIME_ID_SETS = new HashSet<>();

    /**
     * One formatter is shared by all threads, and getNumberFormateString locks on it for each
     * call.
     */
    protected static final DataFormatter formatter = new DataFormatter();

    /**
     * Holds each thread's time format set, so the localized strings are built only on that
     * thread's first lookup.
     */
    private static final ThreadLocal<Set<String>> THREAD_LOCAL_TIME_FORMAT_SETS = new ThreadLocal<>();

    static {
        /* 支持时间，但未被 poi 识别为时间的 numFmtId*/
        POI_UNSUPPORT_TIME_ID_SETS.add(32);
        POI_UNSUPPORT_TIME_ID_SETS.add(33);
        POI_UNSUPPORT_TIME_ID_SETS.add(34);
        POI_UNSUPPORT_TIME_ID_SETS.add(35);
        POI_UNSUPPORT_TIME_ID_SETS.add(55);
        POI_UNSUPPORT_TIME_ID_SETS.add(56);

        /* 支持日期，但未被 poi 识别为日期的 numFmtId*/
        POI_UNSUPPORT_DATE_ID_SETS.add(27);
        POI_UNSUPPORT_DATE_ID_SETS.add(28);
        POI_UNSUPPORT_DATE_ID_SETS.add(29);
        POI_UNSUPPORT_DATE_ID_SETS.add(30);
        POI_UNSUPPORT_DATE_ID_SETS.add(31);
        POI_UNSUPPORT_DATE_ID_SETS.add(36);
        POI_UNSUPPORT_DATE_ID_SETS.add(50);

        POI_UNSUPPORT_DATE_ID_SETS.add(51);
        POI_UNSUPPORT_DATE_ID_SETS.add(52);
        POI_UNSUPPORT_DATE_ID_SETS.add(53);
        POI_UNSUPPORT_DATE_ID_SETS.add(54);
        POI_UNSUPPORT_DATE_ID_SETS.add(57);
        POI_UNSUPPORT_DATE_ID_SETS.add(58);
    }


    /**
     * 根据当前语言环境获取对应的时间格式
     */
    private static Set<String> getTimeFormatSets() {
        // 优先从ThreadLocal中获取，防止造成不必要的性能损耗
        Set<String> formatSets = THREAD_LOCAL_TIME_FORMAT_SETS.get();
        if (formatSets != null) {
            return formatSets;
        }

        // Labels come from Messages with Chinese defaults, so the set matches format strings
        // written with the localized hour, minute, second and morning/afternoon words. A thread
        // keeps the labels from its first call until the cache is cleared.
        formatSets = new HashSet<String>(8);
        String i18nHour = Messages.getMLS("hour", "时", Messages.ProjectName.ABI_DATA_TABLE);
        String i18nMinute = Messages.getMLS("minute", "分", Messages.ProjectName.ABI_DATA_TABLE);
        String i18nSecond = Messages.getMLS("second", "秒", Messages.ProjectName.ABI_DATA_TABLE);
        String i18nMorning = Messages.getMLS("morning", "上午", Messages.ProjectName.ABI_DATA_TABLE);
        String i18nAfternoon = Messages.getMLS("afternoon", "下午", Messages.ProjectName.ABI_DATA_TABLE);

        formatSets.add("h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");
        // HH:mm
        formatSets.add("h\"" + i18nHour + "\"mm\"" + i18nMinute + "\"ss\"" + i18nSecond + "\";@");
        // HH:mm:ss
        formatSets.add("" + i18nMorning + "/" + i18nAfternoon + "h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");
        // 上午/下午 HH:mm
        formatSets.add("" + i18nMorning + "/" + i18nAfternoon + "h\"" + i18nHour + "\"mm\"" + i18nMinute + "\"ss\"" + i18nSecond + "\";@");
        // 上午/下午 HH:mm:ss

        // 中文特有
        formatSets.add("[DBNum1][$-804]h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");
        // [DBNum1][$-804] HH:mm
        formatSets.add("[DBNum1][$-804]" + i18nMorning + "/" + i18nAfternoon + "h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");
        // [DBNum1][$-804] 上午/下午 HH:mm

        THREAD_LOCAL_TIME_FORMAT_SETS.set(formatSets);
        return formatSets;
    }


    /**
     * 清除ThreadLocal中的缓存，防止内存泄漏。
     */
    public static void clearThreadLocalCache() {
        THREAD_LOCAL_TIME_FORMAT_SETS.remove();
    }


    public static boolean isDateCell(CellInfo cellInfo) {
        // Only NUMBER cells can be dates; text or other types return false before any format is
        // checked.
        if (cellInfo.getCellDataType() != CellDataType.NUMBER) {
            return false;
        }

        if (DateUtil.isADateFormat(cellInfo.getNumFmtIndex(), cellInfo.getNumFmtString())) {
            return true;
        }

        // Fallback for ids that POI does not flag: a NUMBER cell with index 32 that DateUtil
        // rejects still returns true here.
        int numFmtIndex = cellInfo.getNumFmtIndex();
        if (POI_UNSUPPORT_TIME_ID_SETS.contains(numFmtIndex)
                || POI_UNSUPPORT_DATE_ID_SETS.contains(numFmtIndex)) {
            return true;
        }

        // The last check compares the whole format string exactly. A string with extra text, or
        // with labels other than those built for this thread, does not match.
        return getTimeFormatSets().contains(cellInfo.getNumFmtString());
    }


    public static String getNumberFormateString(double value, int numFmtIndex, java.lang.String numFmtString) {
        try {
            // The last argument keeps POI's 1900 date system; 1904 date windowing stays off.
            synchronized (formatter) {
                return formatter.formatRawCellContents(value, numFmtIndex, numFmtString, false);
            }
        } catch (NumberFormatException e) {
            // If formatting throws NumberFormatException, the plain double text is returned; for
            // example, 1.5 becomes "1.5".
            return String.valueOf(value);
        }
    }
}
