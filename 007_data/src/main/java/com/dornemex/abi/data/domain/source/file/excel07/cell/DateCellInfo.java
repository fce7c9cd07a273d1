/*
 * Cell whose text holds an Excel serial date number. It is kept as a Double and turned into a Java
 * Date with POI DateUtil, passing false for the 1904 windowing flag. A non-zero fractional part
 * marks the value as carrying a time of day, and that choice controls both the type name and the
 * string format.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import com.dornemex.abi.data.util.DateUtils;
import com.dornemex.abi.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.model.SharedStringsTable;

public class DateCellInfo extends CellInfo {

    private Double rawValue;

    public DateCellInfo() {
        this.setCellDataType(CellDataType.DATE);
    }

    @Override
    public void initRawValue(SharedStringsTable sst) {
        //excel日期以数值存储,取用时再转换为java日期
        if (!StringUtils.isEmpty(this.getCellOriginalValue())) {
            // Empty text leaves rawValue null, so the string and typed getters return null for
            // this cell.
            rawValue = Double.parseDouble(this.getCellOriginalValue());
        }
    }

    @Override
    protected String getFormateString() {
        //excel日期与java日期不同,转换后获取
        String dataTypeClassName = this.getDataTypeClassName();
        // 45000.5 has a fraction and is formatted with the date-time format; 45000 gets the
        // date-only format.
        if ("java.sql.Time".equals(dataTypeClassName)) {
            Date date = DateUtil.getJavaDate(rawValue, false);
            return DateUtils.DateTimeToString(date);
        }
        Date date = DateUtil.getJavaDate(rawValue, false);
        return DateUtils.DateToString(date);
    }

    @Override
    protected CellInfo newInstance() {
        DateCellInfo cell = new DateCellInfo();
        cell.rawValue = rawValue;
        return cell;
    }

    @Override
    public String getDataTypeClassName() {
        //数值带小数部分时视为含时间
        if (rawValue == null) {
            return null;
        }
        // longValue truncates toward zero. For 45000.25 the fractional part is 0.25, so the type
        // is "java.sql.Time".
        double digit = rawValue - rawValue.longValue();
        if (digit > 0) {
            return "java.sql.Time";
        }
        return "java.util.Date";
    }

    @Override
    public Object getRawValue() {
        return rawValue;
    }

    @Override
    protected BigDecimal getNumericValue() throws ParseException {
        // The scale is always set to 15, even for short values: 1.5 becomes 1.500000000000000.
        // String cells differ and are rounded only above 15.
        BigDecimal value = BigDecimal.valueOf(rawValue.doubleValue());
        //保留15位小数
        value = value.setScale(15, RoundingMode.HALF_UP);
        return value;
    }

    @Override
    protected BigDecimal getBigInt() throws ParseException {
        // The fraction is dropped, so the time part of a serial value is lost.
        return BigDecimal.valueOf(rawValue.longValue());
    }

    @Override
    protected Calendar getDateValue() throws ParseException {
        Calendar c1 = Calendar.getInstance();
        // Unlike getFormateString, this ignores the fraction test and returns the full date and
        // time in a Calendar.
        Date date = DateUtil.getJavaDate(rawValue, false);
        c1.setTime(date);
        return c1;
    }

    @Override
    protected Long getLongValue() throws ParseException {
        return rawValue.longValue();
    }

}
