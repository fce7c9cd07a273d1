/*
 * Decides whether a numeric spreadsheet cell should count as a date or time, and formats raw
 * numeric cell values with Apache POI. isDateCell first trusts POI's own date-format check. It
 * then falls back to three lookup tables filled once in the static block: two sets of format
 * indices and one set of localized format strings. getNumberFormateString sends every call through
 * one shared DataFormatter under a lock, and falls back to the plain number text when formatting
 * throws.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;

import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;

public class ExcelDataUtil
{
    /**
     * poi识别有误的日期格式id集合。
     */
    private final static Set<Integer> POI_UNSUPPORT_DATE_ID_SETS = new HashSet<Integer>();
    /**
     * Format indices that isDateCell accepts as times even when POI's check rejects them; being in
     * the set is enough, and the format string is not examined.
     */
    private final static Set<Integer> POI_UNSUPPORT_TIME_ID_SETS = new HashSet<Integer>();
    /**
     * Whole format strings compared by exact equality, consulted only for indices in neither index
     * set; a string that differs by one character or uses other label text does not match.
     */
    private final static Set<String> POI_UNSUPPORT_TIME_FORMATE_SETS = new HashSet<String>();

    /**
     * Runs once at class load, so the six strings hold whatever labels Messages.getMLS returned
     * then. The hour, minute and second labels are quoted literals after h, mm and ss, while the
     * morning/afternoon pair is inserted unquoted before h.
     */
    static
    {
        // ===== 设置时间格式
        String i18nHour = Messages.getMLS("hour", "时", Messages.ProjectName.ABI_DATA);
        String i18nMinute = Messages.getMLS("minute", "分", Messages.ProjectName.ABI_DATA);
        String i18nSecond = Messages.getMLS("second", "秒", Messages.ProjectName.ABI_DATA);

        String i18nMorning = Messages.getMLS("morning", "上午", Messages.ProjectName.ABI_DATA);
        String i18nAfternoon = Messages.getMLS("afternoon", "下午", Messages.ProjectName.ABI_DATA);

        // h时mm分;@
        POI_UNSUPPORT_TIME_FORMATE_SETS.add("h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");
        // h时mm分ss秒;@
        POI_UNSUPPORT_TIME_FORMATE_SETS
                .add("h\"" + i18nHour + "\"mm\"" + i18nMinute + "\"ss\"" + i18nSecond + "\";@");
        // 上午/下午h时mm分;@
        POI_UNSUPPORT_TIME_FORMATE_SETS
                .add("" + i18nMorning + "/" + i18nAfternoon + "h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");
        // 上午/下午h时mm分ss秒;@
        POI_UNSUPPORT_TIME_FORMATE_SETS.add(
                "" + i18nMorning + "/" + i18nAfternoon + "h\"" + i18nHour + "\"mm\"" + i18nMinute + "\"ss\"" + i18nSecond + "\";@");
        // [DBNum1][$-804]h时mm分;@
        POI_UNSUPPORT_TIME_FORMATE_SETS.add("[DBNum1][$-804]h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");
        // [DBNum1][$-804]上午/下午h时mm分;@
        POI_UNSUPPORT_TIME_FORMATE_SETS.add(
                "[DBNum1][$-804]" + i18nMorning + "/" + i18nAfternoon + "h\"" + i18nHour + "\"mm\"" + i18nMinute + "\";@");

        POI_UNSUPPORT_TIME_ID_SETS.add(32);
        POI_UNSUPPORT_TIME_ID_SETS.add(33);
        POI_UNSUPPORT_TIME_ID_SETS.add(34);
        POI_UNSUPPORT_TIME_ID_SETS.add(35);
        POI_UNSUPPORT_TIME_ID_SETS.add(55);
        POI_UNSUPPORT_TIME_ID_SETS.add(56);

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
     * One formatter instance is shared by every call to getNumberFormateString, under its lock.
     */
    protected final static DataFormatter formatter = new DataFormatter();

    /**
     * 判断是否为日期/时间格式。可能存在将日期定义为数值的情况。
     * 
     * @param cellInfo
     *            单元格格式定义
     * @return true/false 是/否
     */
    public static boolean isDateCell(final CellInfo cellInfo)
    {
        // 只有数值类型的，才有可能为时间类型
        if (cellInfo.getCellDataType() != CellDataType.NUMBER)
        {
            // Any cell data type other than NUMBER returns false before any format is looked at.
            return false;
        }

        // POI自身判定
        if (DateUtil.isADateFormat(cellInfo.getNumFmtIndex(), cellInfo.getNumFmtString()))
        {
            // POI's check receives both the index and the format string; when it answers yes, the
            // local tables are never consulted.
            return true;
        }

        // 其他
        final int numFmtIndex = cellInfo.getNumFmtIndex();
        // 时间ID种找不到，在日期格式列表种找不到，根据日期format string
        if (!POI_UNSUPPORT_TIME_ID_SETS.contains(numFmtIndex) && !POI_UNSUPPORT_DATE_ID_SETS.contains(numFmtIndex))
        {
            // Reached only for an index in neither set, so the answer rests solely on an exact
            // string match; an index such as 27 never gets here and returns true below.
            return POI_UNSUPPORT_TIME_FORMATE_SETS.contains(cellInfo.getNumFmtString());
        }

        // 任意一个找到
        return true;
    }

    /**
     * 获取数值格式化后的字符串
     * 
     * @param value
     *            数值
     * @param numFmtIndex
     *            格式Id
     * @param numFmtString
     *            格式
     * @return 数值格式化后的字符串
     */
    public static String getNumberFormateString(double value, int numFmtIndex, String numFmtString)
    {
        try
        {
            // The last argument selects the 1900 date system, so date serials are counted from
            // 1900 rather than 1904.
            synchronized (formatter)
            {
                // The lock lets one thread use the shared formatter at a time; if a
                // NumberFormatException escapes, the catch returns the raw value, e.g. 1234.5
                // becomes "1234.5".
                return formatter.formatRawCellContents(value, numFmtIndex, numFmtString, false);
            }
        }
        catch (NumberFormatException e)
        {
            // 如果报错，返回非格式化的值
            return String.valueOf(value);
        }
    }
}
