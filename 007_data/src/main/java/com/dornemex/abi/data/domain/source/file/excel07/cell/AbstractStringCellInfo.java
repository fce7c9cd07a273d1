/*
 * Base for cells whose value is text held in rawValue, which subclasses fill in initRawValue.
 * Every conversion parses that text when it is asked for: numbers through BigDecimal, dates
 * through the DateFormateHelper pattern match, and long and boolean through the wrapper parsers.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import com.dornemex.abi.data.util.DataTypeUtils;
import com.dornemex.abi.data.util.DateUtils;
import com.dornemex.abi.data.util.formate.DateFormateHelper;
import com.dornemex.abi.data.util.formate.DateFormateMatchResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public abstract class AbstractStringCellInfo extends CellInfo {

    protected String rawValue;

    @Override
    public String getDataTypeClassName() {
        // A null or empty string yields no type name, so an empty text cell reports no data type.
        if (null != rawValue && !rawValue.isEmpty()) {
            return DataTypeUtils.getDataTypeClassName(rawValue);
        }

        return null;
    }

    @Override
    protected String getFormateString() {
        return this.rawValue;
    }

    @Override
    public Object getRawValue() {
        return this.rawValue;
    }

    @Override
    protected BigDecimal getNumericValue() throws ParseException {
        // Text that is not numeric makes the BigDecimal constructor throw NumberFormatException
        // rather than ParseException. A scale above 15 is rounded: "0.12345678901234567" (scale
        // 17) becomes 0.123456789012346.
        BigDecimal value = new BigDecimal(rawValue);
        if (value.scale() > 15) {
            value = value.setScale(15, RoundingMode.HALF_UP);
        }
        return value;
    }

    @Override
    protected BigDecimal getBigInt() throws ParseException {
        BigDecimal value = new BigDecimal(rawValue);
        // longValue drops the fraction, so "12.9" gives 12.
        long longValue = value.longValue();
        return BigDecimal.valueOf(longValue);
    }

    @Override
    protected Calendar getDateValue() throws ParseException {
        // The text must match a known date pattern; that matched pattern is then used to parse it
        // into a Calendar.
        DateFormateMatchResult handleResult = DateFormateHelper.executeMatch(rawValue);
        if (handleResult.isSucceed()) {
            Date date = DateUtils.stringToDate(rawValue, handleResult.getDateFormate());
            Calendar c1 = Calendar.getInstance();
            c1.setTime(date);
            return c1;
        }

        throw new ParseException("is not a date formate value:" + rawValue, 0);
    }

    @Override
    protected Long getLongValue() throws ParseException {
        return Long.valueOf(rawValue);
    }

    @Override
    protected Boolean getBooleanValue() throws ParseException {
        // Boolean.valueOf is true only for "true" in any letter case; any other text gives false.
        return Boolean.valueOf(this.rawValue);
    }
}
