/*
 * Converts values into the Java form used for output, according to a declared data type. Two
 * static maps, filled once at class load, send each DataType or DesigningDataType to a handler,
 * and the two handle overloads just look up the handler and delegate to it. Handler instances are
 * shared between the maps, and the date handler wraps the date-time handler and trims its result
 * to midnight. Every handler returns null for null input except the string handler, which returns
 * an empty string.
 */
package com.dornemex.abi.data.util;

import com.dornemex.abi.data.model.designtime.DesigningDataType;
import com.dornemex.abi.datasource.meta.DataType;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OutputDataTypeUtils
{
    /**
     * Covers STRING, BOOLEAN, DATETIME, DATE, INT and NUMBER; INT and NUMBER share one number
     * handler.
     */
    private static Map<DataType, IOutputDataTypeHandler> outputDataTypeHandlerMap = new HashMap<DataType, IOutputDataTypeHandler>();
    /**
     * Holds only STRING, DATETIME and NUMBER, so design-time values never reach the boolean or
     * date-only handlers.
     */
    private static Map<DesigningDataType, IOutputDataTypeHandler> outputDesigningDataTypeHandlerMap = new HashMap<DesigningDataType, IOutputDataTypeHandler>();

    static {
        StringOutputDataTypeHandler stringOutputDataTypeHandler = new StringOutputDataTypeHandler();
        BooleanOuputDataTypeHandler booleanOuputDataTypeHandler = new BooleanOuputDataTypeHandler();
        DateTimeOutputDataTypeHandler dateTimeOutputDataTypeHandler = new DateTimeOutputDataTypeHandler();
        DateOutputDataTypeHandler dateOutputDataTypeHandler = new DateOutputDataTypeHandler(dateTimeOutputDataTypeHandler);
        NumberOutputDataTypeHandler numberOutputDataTypeHandler = new NumberOutputDataTypeHandler();

        // 输出类型处理器
        outputDataTypeHandlerMap.put(DataType.STRING, stringOutputDataTypeHandler);
        outputDataTypeHandlerMap.put(DataType.BOOLEAN, booleanOuputDataTypeHandler);
        outputDataTypeHandlerMap.put(DataType.DATETIME, dateTimeOutputDataTypeHandler);
        outputDataTypeHandlerMap.put(DataType.DATE, dateOutputDataTypeHandler);
        outputDataTypeHandlerMap.put(DataType.INT, numberOutputDataTypeHandler);
        outputDataTypeHandlerMap.put(DataType.NUMBER, numberOutputDataTypeHandler);

        // 输出类型处理器
        outputDesigningDataTypeHandlerMap.put(DesigningDataType.STRING, stringOutputDataTypeHandler);
        outputDesigningDataTypeHandlerMap.put(DesigningDataType.DATETIME, dateTimeOutputDataTypeHandler);
        outputDesigningDataTypeHandlerMap.put(DesigningDataType.NUMBER, numberOutputDataTypeHandler);
    }

    public static Object handle(DataType dataType, Object value)
    {
        // The handler is used without a null check, so dataType must be one of the six keys
        // registered in the static block.
        IOutputDataTypeHandler outputDataTypeHandler = outputDataTypeHandlerMap.get(dataType);

        return outputDataTypeHandler.handle(value);
    }

    public static Object handle(DesigningDataType dataType, Object value)
    {
        // Same precondition as the other overload, but only STRING, DATETIME and NUMBER are
        // registered here.
        IOutputDataTypeHandler outputDataTypeHandler = outputDesigningDataTypeHandlerMap.get(dataType);

        return outputDataTypeHandler.handle(value);
    }

    interface IOutputDataTypeHandler
    {
        Object handle(Object value);
    }

    static class StringOutputDataTypeHandler implements IOutputDataTypeHandler
    {
        @Override
        public String handle(Object value)
        {
            if (value == null)
            {
                // 字符串类型统一为空串
                return "";
            }
            else if (!(value instanceof String))
            {
                // A non-string value becomes its toString text, e.g. an Integer 5 becomes "5".
                return value.toString();
            }
            else
            {
                return (String) value;
            }
        }
    }

    static class NumberOutputDataTypeHandler implements IOutputDataTypeHandler
    {
        @Override
        public BigDecimal handle(Object value)
        {
            if (value == null)
            {
                return null;
            }

            BigDecimal result = null;
            try
            {
                // A BigDecimal passes through unchanged. Other Numbers are rebuilt from their
                // toString text, so a Double 0.1 becomes exactly 0.1 and not its binary expansion,
                // while a Double NaN gives text the constructor rejects.
                if (value instanceof BigDecimal)
                    result = (BigDecimal) value;
                else if (value instanceof Number)
                    result = new BigDecimal(value.toString());
                else if (value instanceof String)
                {
                    // 非整形，非数值，转换为null
                    String stringValue = (String) value;
                    // A string failing both checks, or an object of any other type, leaves result
                    // null.
                    if (DataTypeUtils.isNumeric(stringValue) || DataTypeUtils.isInteger(stringValue))
                        result = new BigDecimal(stringValue);
                }
            }
            catch (NumberFormatException e)
            {
                // Text the BigDecimal parser rejects, or a non-finite number, ends as null here
                // rather than as an exception.
                return null;
            }

            if (result != null)
            {
                // 去掉小数点后面的0，0.000000变成0，且scale不能小于0
                result = result.stripTrailingZeros();
                // stripTrailingZeros can give a negative scale, e.g. 100 becomes 1E+2 with scale
                // -2; setScale(0) turns it back into plain 100, while 1.2300 just becomes 1.23.
                if (result.scale() < 0)
                {
                    result = result.setScale(0);
                }
            }

            return result;
        }
    }

    static class DateTimeOutputDataTypeHandler implements IOutputDataTypeHandler
    {
        @Override
        public Calendar handle(Object value)
        {
            if (value == null)
            {
                return null;
            }

            Calendar calendar = null;
            // Date and Long values are read as epoch milliseconds and put into a new Calendar from
            // Calendar.getInstance, in the default time zone and locale; any other type yields
            // null.
            if (!(value instanceof Calendar))
            {
                if (value instanceof Date)
                {
                    Date date = (Date) value;
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date.getTime());
                }
                else if (value instanceof Long)
                {
                    calendar = Calendar.getInstance();
                    calendar.setTimeInMillis((Long) value);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // An incoming Calendar is returned as the same object, not a copy.
                calendar = (Calendar) value;
            }

            return calendar;
        }
    }

    // 日期类型要去掉时分秒
    static class DateOutputDataTypeHandler implements IOutputDataTypeHandler
    {
        private DateTimeOutputDataTypeHandler dateTimeOutputDataTypeHandler;

        DateOutputDataTypeHandler(DateTimeOutputDataTypeHandler dateTimeOutputDataTypeHandler)
        {
            this.dateTimeOutputDataTypeHandler = dateTimeOutputDataTypeHandler;
        }

        @Override
        public Calendar handle(Object value)
        {
            Calendar calendar = dateTimeOutputDataTypeHandler.handle(value);
            if (calendar == null)
            {
                return calendar;
            }

            // Zeroes the time fields in the Calendar's own time zone, e.g. 14:35:10.250 becomes
            // 00:00:00.000 on the same day; a Calendar argument is changed in place, because the
            // date-time handler returns that same object.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar;
        }
    }

    static class BooleanOuputDataTypeHandler implements IOutputDataTypeHandler
    {
        @Override
        public Object handle(Object value)
        {
            /**
             * <pre>
             *   字符串值等于“true”(不区分大小写)，导出值为true，其他字符串为false；
             *   布尔值原样导出，其他类型为空
             * </pre>
             * 
             */
            if (null == value)
            {
                return null;
            }

            if (value instanceof String)
            {
                // Boolean.valueOf is true only for the text true in any letter case; "yes", "1" or
                // an empty string give false.
                return Boolean.valueOf(String.valueOf(value));
            }
            else if (value instanceof Boolean)
            {
                return value;
            }
            else
            {
                return null;
            }
        }
    }
}
