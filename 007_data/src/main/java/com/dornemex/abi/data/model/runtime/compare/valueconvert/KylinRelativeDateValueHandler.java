/*
 * Resolves a relative date range filter value into concrete bounds for a column. toRuntimeValue
 * builds a RuntimeRelativeDateRange, with the datetime flag for DATETIME, and parses it.
 * toDbFilterValue then picks Calendar or java.sql.Date bounds from the column class name in the
 * property's COLUMN_CLASS_NAME extension entry and returns them as a two-element start, end list.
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
 * kylin 相对日期选择器
 * 
 *
 */
public class KylinRelativeDateValueHandler extends ValueHandlerAdapter
{

    private DataType dataType;

    private Property filterProperty;

    public KylinRelativeDateValueHandler(DataType dataType, Property filterProperty)
    {
        this.dataType = dataType;
        this.filterProperty = filterProperty;
    }

    @Override
    public Object toRuntimeValue(Object originalValue)
    {
        RelativeDateRange relativeDateRange = (RelativeDateRange)originalValue;
        // A null dataType throws NullPointerException at this switch; types other than DATE and
        // DATETIME leave the range unresolved.
        switch (dataType) {
            case DATETIME:
                RuntimeRelativeDateRange r = new RuntimeRelativeDateRange(relativeDateRange, true);
                r.parseRange();
                return r;
            case DATE:
                RuntimeRelativeDateRange r2 = new RuntimeRelativeDateRange(relativeDateRange);
                r2.parseRange();
                return r2;
        }

        return originalValue;
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue)
    {
        // 获取列字段完整类型名称
        String className = (String)filterProperty.getExtensionProps().get("COLUMN_CLASS_NAME");
        // runtimeValue must be the RuntimeRelativeDateRange that toRuntimeValue returned for DATE
        // or DATETIME; anything else throws ClassCastException.
        RuntimeRelativeDateRange r = (RuntimeRelativeDateRange)runtimeValue;
        if ("java.sql.Time".equals(className) || "java.sql.Timestamp".equals(className)) {
            List<Calendar> paramValues = new ArrayList<>();
            paramValues.add(r.getCalendarStart());
            paramValues.add(r.getCalendarEnd());
            return paramValues;
        }
        else if ("java.util.Date".equals(className) || "java.sql.Date".equals(className)) {
            List<Date> paramValues = new ArrayList<>();
            paramValues.add(new Date(r.getDateStart()));
            // The end bound is taken exactly as getDateEnd returns it, with no millisecond added.
            paramValues.add(new Date(r.getDateEnd()));
            return paramValues;
        }
        else {
            // Other or missing class names, including java.time types, return the range object
            // itself.
            return runtimeValue;
        }
    }

}
