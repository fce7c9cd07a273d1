/*
 * Converts parameter values by data type. The constructor fixes one DataType, and each of the
 * three IValueHandler methods looks up that type's nested handler in the map and forwards to it.
 * Types with no entry pass values through unchanged. The nested handlers extend
 * ValueHandlerAdapter, so any method they do not override returns its input; for example, the DB
 * filter value of a DATE is the Calendar itself.
 */
package com.dornemex.abi.data.util.valueconvert;

import com.dornemex.abi.data.util.AbstractConverter;
import com.dornemex.abi.datasource.meta.DataType;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 基本数据值处理类代理，用于基本类型的参数或数据转换
 *
 */
public class PrimaryDataValueHandlerDelegate implements IValueHandler {
    private DataType dataType;
    /**
     * Protected, so subclasses can reach the map; it is filled once from the constructor.
     */
    protected Map<DataType, IValueHandler> valueHandlerMap = new HashMap<>();

    public PrimaryDataValueHandlerDelegate(DataType dataType) {
        this.dataType = dataType;
        initPrimaryDataValueHandlerMap();
    }

    /**
     * Final, so a subclass cannot override this method, which runs during construction; it
     * registers one handler for each of six DataType values.
     */
    protected final void initPrimaryDataValueHandlerMap() {
        valueHandlerMap.put(DataType.BOOLEAN, new BooleanValueHandler());
        valueHandlerMap.put(DataType.DATETIME, new DateTimeValueHandler());
        valueHandlerMap.put(DataType.DATE, new DateValueHandler());
        valueHandlerMap.put(DataType.INT, new IntegerValueHandler());
        valueHandlerMap.put(DataType.NUMBER, new NumberValueHandler());
        valueHandlerMap.put(DataType.STRING, new StringValueHandler());
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        // A null or unmapped dataType finds no handler and takes the pass-through below.
        IValueHandler valueHandler = valueHandlerMap.get(this.dataType);
        if (null != valueHandler) {
            return valueHandler.toDbFilterValue(runtimeValue);
        }

        return runtimeValue;
    }

    @Override
    public Object toCloudEntityFilterValue(Object runtimeValue) {
        IValueHandler valueHandler = valueHandlerMap.get(dataType);

        if (null != valueHandler) {
            return valueHandler.toCloudEntityFilterValue(runtimeValue);
        }

        return runtimeValue;
    }


    @Override
    public Object toRuntimeValue(Object originalValue) {
        IValueHandler valueHandler = valueHandlerMap.get(this.dataType);
        if (null != valueHandler) {
            return valueHandler.toRuntimeValue(originalValue);
        }

        return originalValue;
    }


    public static class StringValueHandler extends ValueHandlerAdapter {
        @Override
        public Object toRuntimeValue(Object originalValue) {
            // Null stays null; anything else becomes its String.valueOf text, so a BigDecimal
            // 12.50 becomes 12.50.
            if (null == originalValue) {
                return null;
            }

            return String.valueOf(originalValue);
        }

        @Override
        public Object toDbFilterValue(Object runtimeValue) {
            if (null == runtimeValue) {
                return null;
            }

            return String.valueOf(runtimeValue);
        }

        @Override
        public Object toCloudEntityFilterValue(Object runtimeValue) {
            return toDbFilterValue(runtimeValue);
        }
    }


    public static class BooleanValueHandler extends ValueHandlerAdapter {

        @Override
        public Object toRuntimeValue(Object originalValue) {
            // A null input becomes the text null. Boolean.valueOf ignores case for true, so TRUE
            // gives true while null, 1 or yes give false.
            String strValue = String.valueOf(originalValue);

            return Boolean.valueOf(strValue);
        }
    }


    public static class IntegerValueHandler extends ValueHandlerAdapter {

        /**
         * 防止返回科学计数法
         *
         */
        @Override
        public Object toRuntimeValue(Object originalValue) {
            // Accepts any value whose text parses as a BigDecimal, such as 42 or 1.5E3; null or
            // non-numeric text throws NumberFormatException.
            return AbstractConverter.getSafetyBigDecimal(new BigDecimal(String.valueOf(originalValue)));
        }

    }


    public static class NumberValueHandler extends ValueHandlerAdapter {
        /**
         * 防止返回科学计数法
         *
         */
        @Override
        public Object toRuntimeValue(Object originalValue) {
            // Uses the same parsing as the INT handler, so INT and NUMBER yield the same kind of
            // result.
            return AbstractConverter.getSafetyBigDecimal(new BigDecimal(String.valueOf(originalValue)));
        }

    }


    public static class DateTimeValueHandler extends ValueHandlerAdapter {

        @Override
        public Object toRuntimeValue(Object originalValue) {
            // 毫秒值转换为 Calendar
            String strValue = String.valueOf(originalValue);
            // The text must be a whole number of epoch milliseconds; a decimal text such as 1.0
            // throws NumberFormatException.
            Long millis = Long.valueOf(strValue);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar;
        }

        @Override
        public Object toCloudEntityFilterValue(Object runtimeValue) {
            // Expects the Calendar from toRuntimeValue and gives the entity service a
            // java.util.Date for the same instant; toDbFilterValue is inherited and returns the
            // Calendar.
            Calendar calendar = (Calendar) runtimeValue;

            return calendar.getTime();
        }
    }


    public static class DateValueHandler extends ValueHandlerAdapter {

        @Override
        public Object toRuntimeValue(Object originalValue) {
            String strValue = String.valueOf(originalValue);
            Long millis = Long.valueOf(strValue);

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            // Truncates to midnight in the default time zone. With a UTC zone, 90061000 ms (one
            // day plus 1h 1m 1s) becomes 86400000 ms.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar;
        }

        @Override
        public Object toCloudEntityFilterValue(Object runtimeValue) {
            // As for DATETIME, the entity service gets a Date while the DB filter keeps the
            // Calendar.
            Calendar calendar = (Calendar) runtimeValue;

            return calendar.getTime();
        }
    }
}
