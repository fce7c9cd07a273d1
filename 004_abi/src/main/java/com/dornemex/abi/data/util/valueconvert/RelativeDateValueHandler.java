/*
 * Turns a RelativeDateRange into a parsed RuntimeRelativeDateRange for DATE or DATETIME fields,
 * then expands it into a start and end Calendar list for database filters. The cloud entity filter
 * value is inherited and passes through.
 */
package com.dornemex.abi.data.util.valueconvert;

import com.dornemex.abi.common.daterange.RelativeDateRange;
import com.dornemex.abi.common.daterange.RuntimeRelativeDateRange;
import com.dornemex.abi.datasource.meta.DataType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 日期类型的相对（相对于当前）日期范围处理器
 *
 */
public class RelativeDateValueHandler extends ValueHandlerAdapter {
    private DataType dataType;

    public RelativeDateValueHandler(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public Object toRuntimeValue(Object originalValue) {
        RelativeDateRange relativeDateRange = (RelativeDateRange) originalValue;
        // DATETIME passes true to the range constructor, while DATE uses the one-argument form;
        // both call parseRange before returning. Any other data type returns the RelativeDateRange
        // unchanged.
        switch (dataType) {
            case DATETIME:
                RuntimeRelativeDateRange r1 = new RuntimeRelativeDateRange(relativeDateRange, true);
                r1.parseRange();

                return r1;
            case DATE:
                RuntimeRelativeDateRange r2 = new RuntimeRelativeDateRange(relativeDateRange);
                r2.parseRange();

                return r2;
            default:
                return originalValue;
        }
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        List<Calendar> paramValues = new ArrayList<>();
        // Requires the parsed range from toRuntimeValue, so a value returned unchanged for another
        // data type fails this cast with ClassCastException. The list holds the start first, then
        // the open-interval end.
        RuntimeRelativeDateRange r = (RuntimeRelativeDateRange) runtimeValue;
        paramValues.add(r.getCalendarStart());
        paramValues.add(r.getCalendarEndOpenInterval());

        return paramValues;
    }

}
