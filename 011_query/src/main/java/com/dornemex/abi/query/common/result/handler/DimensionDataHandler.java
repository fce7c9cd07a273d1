/*
 * Rebuilds a date from the encoded number of a date-typed dimension, following the field's level,
 * and returns it as epoch milliseconds in detail mode or as a Calendar clone otherwise. Any other
 * value falls back to the measure handling of dates.
 */
package com.dornemex.abi.query.common.result.handler;

import com.dornemex.abi.query.api.common.query.DimensionQueryField;
import com.dornemex.abi.query.api.context.AbstractQueryContext;

import java.math.BigDecimal;
import java.util.Calendar;

public class DimensionDataHandler extends MeasureDataHandler {
    private final DimensionQueryField dimensionQueryField;

    public DimensionDataHandler(AbstractQueryContext context, boolean showDetailData, DimensionQueryField dimensionQueryField) {
        super(context, showDetailData);
        this.dimensionQueryField = dimensionQueryField;
    }

    public Object handleBigDecimal(BigDecimal num) {
        // 数据类型 4 为日期时间
        if (dimensionQueryField.getDataType() == 4) {
            return formatDate(dimensionQueryField, num, showDetailData);
        } else {
            return num;
        }
    }

    private Object formatDate(DimensionQueryField dimensionQueryField, BigDecimal data, boolean showDetailData) {
        String level = dimensionQueryField.getLevel();
        Calendar calendar = formatDate(data, level);
        if (showDetailData) {
            return calendar.getTimeInMillis();
        } else {
            return calendar.clone();
        }
    }

    private Calendar formatDate(BigDecimal data, String partValue) {
        Calendar calendar = context.getCalendar();
        // Clearing resets every field, so fields the level does not set keep the calendar's
        // defaults; under a Gregorian calendar DATE_MONTH 3 gives 1 March 1970.
        calendar.clear();
        switch (partValue) {
            case "DATE_YEAR":
                calendar.set(Calendar.YEAR, data.intValue());
                break;
            case "DATE_MONTH":
                calendar.set(Calendar.MONTH, data.intValue() - 1);
                break;
            case "DATE_DAY":
                calendar.set(Calendar.DAY_OF_MONTH, data.intValue());
                break;
            // Year and month are packed as yyyymm, so 202403 gives year 2024 and month index 2,
            // March, since Calendar months start at 0.
            case "DATE_YM": {
                int num = data.intValue();
                calendar.set(Calendar.YEAR, num / 100);
                calendar.set(Calendar.MONTH, num % 100 - 1);
                break;
            }
            // Quarter q maps to month index 3q-1, the last month of the quarter, so quarter 2
            // gives index 5, June.
            case "DATE_QUARTER": {
                int num = data.intValue();
                calendar.set(Calendar.MONTH, num * 3 - 1);
                break;
            }
            // Year and quarter are packed as yyyyq, so 20233 gives year 2023 and month index 8,
            // September.
            case "DATE_YQ": {
                int num = data.intValue();
                calendar.set(Calendar.YEAR, num / 10);
                calendar.set(Calendar.MONTH, num % 10 * 3 - 1);
                break;
            }
            case "DATE_YMD":
            // An unknown level is read as yyyymmdd, as DATE_YMD is: 20240315 gives year 2024,
            // month index 2 and day 15.
            default: {
                int num = data.intValue();
                calendar.set(Calendar.YEAR, num / 10000);
                calendar.set(Calendar.MONTH, num % 10000 / 100 - 1);
                calendar.set(Calendar.DAY_OF_MONTH, num % 10000 % 100);
                break;
            }
        }
        return calendar;
    }

    @Override
    public Object handle(Object data) {
        if (data instanceof BigDecimal) {
            return handleBigDecimal((BigDecimal) data);
        } else {
            return super.handle(data);
        }
    }
}
