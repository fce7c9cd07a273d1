/*
 * Converts java.util.Date values, which include the SQL date, time and timestamp values read from
 * JDBC. They become epoch milliseconds in detail mode and a Calendar set to that instant
 * otherwise; other values pass through unchanged.
 */
package com.dornemex.abi.query.common.result.handler;

import com.dornemex.abi.query.api.context.AbstractQueryContext;

import java.util.Calendar;
import java.util.Date;

/**
 * 度量字段数据处理类。将日期转变为日历或时间戳
 */
public class MeasureDataHandler implements DataHandler {
    protected final AbstractQueryContext context;
    protected final boolean showDetailData;

    public MeasureDataHandler(AbstractQueryContext context, boolean showDetailData) {
        this.context = context;
        this.showDetailData = showDetailData;
    }

    public Object handleDate(Date date) {
        if (showDetailData) {
            return date.getTime();
        } else {
            Calendar calendar = context.getCalendar();
            calendar.setTime(date);
            // A clone is returned so the stored value does not change when this calendar is set
            // for a later date.
            return calendar.clone();
        }
    }

    @Override
    public Object handle(Object data) {
        if (data instanceof Date) {
            return handleDate((Date) data);
        } else {
            return data;
        }
    }
}
