/*
 * Turns a relative date range filter value into concrete bounds for a column. toRuntimeValue
 * resolves the range with RuntimeRelativeDateRange, using the datetime variant for DATETIME
 * columns. toDbFilterValue then reads the column class name from the property's COLUMN_CLASS_NAME
 * extension entry and emits a two-element start, end list of a matching Java type. The output of
 * toRuntimeValue is the input toDbFilterValue expects.
 */
package com.dornemex.abi.data.model.runtime.compare.valueconvert;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.util.valueconvert.ValueHandlerAdapter;
import com.dornemex.abi.datasource.meta.DataType;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * clickhouse 相对日期选择器
 * 
 *
 */
public class ClickhouseRelativeDateValueHandler extends ValueHandlerAdapter
{

    private DataType dataType; // 类型

    private Property filterProperty;

    public ClickhouseRelativeDateValueHandler(DataType dataType, Property filterProperty)
    {
        this.dataType = dataType;
        this.filterProperty = filterProperty;
    }

    @Override
    public Object toRuntimeValue(Object originalValue)
    {
        // Requires a RelativeDateRange; any other value throws ClassCastException here, before the
        // data type is checked.
        RelativeDateRange relativeDateRange = (RelativeDateRange)originalValue;
        if (dataType.equals(DataType.DATE)) {
            RuntimeRelativeDateRange runtimeRelativeDateRange = new RuntimeRelativeDateRange(relativeDateRange);
            runtimeRelativeDateRange.parseRange();
            return runtimeRelativeDateRange;
        }
        else if (dataType.equals(DataType.DATETIME)) {
            RuntimeRelativeDateRange runtimeRelativeDateRange =
                    new RuntimeRelativeDateRange(relativeDateRange, true);
            runtimeRelativeDateRange.parseRange();
            return runtimeRelativeDateRange;
        }
        // For data types other than DATE and DATETIME the original range object is returned
        // unresolved.
        return originalValue;

    }

    @Override
    public Object toDbFilterValue(Object runtimeValue)
    {
        // 获取列字段完整类型名称
        String className = (String)filterProperty.getExtensionProps().get("COLUMN_CLASS_NAME");
        // Only a RuntimeRelativeDateRange is accepted here, so unresolved ranges from other data
        // types throw ClassCastException.
        RuntimeRelativeDateRange r = (RuntimeRelativeDateRange)runtimeValue;
        if ("java.util.Date".equals(className) || "java.sql.Date".equals(className)
                || "java.time.LocalDate".equals(className)) {
            List<Date> paramValues = new ArrayList<>();
            paramValues.add(new Date(r.getDateStart()));
            // The end bound is one millisecond past getDateEnd(); for example an end of 1000
            // becomes a Date of 1001.
            paramValues.add(new Date(r.getDateEnd() + 1L));
            return paramValues;
        }
        else if ("java.sql.Time".equals(className) || "java.sql.Timestamp".equals(className)
                || "java.time.LocalDateTime".equals(className)) {
            // Time-like columns use the range's Calendar bounds as returned, with no adjustment.
            List<Calendar> paramValues = new ArrayList<>();
            paramValues.add(r.getCalendarStart());
            paramValues.add(r.getCalendarEnd());
            return paramValues;
        }
        else {
            // Unknown or missing class names pass the runtime range through unchanged.
            return runtimeValue;
        }
    }

}
