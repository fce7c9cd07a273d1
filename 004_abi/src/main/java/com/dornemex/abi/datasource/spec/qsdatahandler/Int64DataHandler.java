/*
 * Reads a 64-bit integer column and returns it as a Long, or else as a Calendar for dates and a
 * BigDecimal for other types.
 */
package com.dornemex.abi.datasource.spec.qsdatahandler;

import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.datasource.meta.DataType;

import java.math.BigDecimal;
import java.util.Calendar;

import org.apache.parquet.example.data.Group;

public class Int64DataHandler implements IQsDataHandler{
	//是否使用基本类型
	private boolean usePrimitive = false;
	/**
	 * 构造函数
	 * @param usePrimitive true：使用基本类型；false：使用新类型
	 */
	public Int64DataHandler(boolean usePrimitive) {
		this.usePrimitive = usePrimitive;
	}

	@Override
	public Object handle(Group _record, int colIndex, DataType dataType) {
		Long value = _record.getLong(colIndex, 0);
		// With the flag set, even DATE and DATETIME return the raw Long rather than a Calendar.
		if(usePrimitive) {
			return value;
		} else {
			//日期类型的特殊处理
			if(dataType == DataType.DATE || dataType == DataType.DATETIME) {
				Calendar calendar = CalendarUtil.create();
				// The long is taken as epoch milliseconds, so 86400000 gives one day after the
				// epoch.
				calendar.setTimeInMillis(value);
				return calendar;
			}
			//其他类型返回新类型BigDecimal
			return new BigDecimal(value);
		}
	}

}
