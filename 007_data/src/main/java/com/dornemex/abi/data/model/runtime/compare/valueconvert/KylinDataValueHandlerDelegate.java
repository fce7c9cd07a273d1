/*
 * Converts filter values for a column by the full Java class name in the property's
 * COLUMN_CLASS_NAME extension entry. Integer-like classes are parsed into Integer or Long, time
 * and timestamp classes into a Calendar, and date classes into a java.sql.Date, all from the
 * value's string form. A class with no entry, or any exception during lookup or conversion, uses
 * the inherited per-DataType conversion. The class name is read again on each call.
 */
package com.dornemex.abi.data.model.runtime.compare.valueconvert;

import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.ValueHandlerAdapter;
import com.dornemex.abi.datasource.meta.DataType;

import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * kylin条件值类型转换委托类
 * 
 *
 */
public class KylinDataValueHandlerDelegate extends ComparePrimaryDataValueHandlerDelegate
{

    // 当前过滤字段
    private Property filterProperty;

    // 值类型转换处理实例缓存
    protected Map<String, IValueHandler> handlerMap;

    public KylinDataValueHandlerDelegate(
            DataType dataType,
            FilterItem.CompareOp op,
            Property filterProperty)
    {
        super(dataType, op);
        this.filterProperty = filterProperty;
        // Runs once the parent constructor has installed its STRING handler, so only this
        // class-name map is built here.
        initKylinDataValueHandlerMap();
    }

    // 初始化kylin数据库值类型转换实例缓存
    protected final void initKylinDataValueHandlerMap()
    {
        handlerMap = new HashMap<>();
        // Short columns share the Integer handler, so their runtime values are Integer objects
        // rather than Short.
        handlerMap.put(Short.class.getName(), new IntegerValueHandler());
        handlerMap.put(Integer.class.getName(), new IntegerValueHandler());
        handlerMap.put(Long.class.getName(), new LongValueHandler());
        // java.sql.Time and java.sql.Timestamp both become Calendar values; the two date classes
        // become java.sql.Date.
        handlerMap.put("java.sql.Time", new DateTimeValueHandler());
        handlerMap.put("java.sql.Timestamp", new DateTimeValueHandler());
        handlerMap.put("java.util.Date", new DateValueHandler());
        handlerMap.put("java.sql.Date", new DateValueHandler());
    }

    /**
     * 无需转换的直接调用super的同名方法
     */
    @Override
    public Object toRuntimeValue(Object originalValue)
    {
        // If the string does not parse, the NumberFormatException is caught and the parent
        // conversion gets the same original value.
        try {
            // 获取列字段完整类型名称
            String className = (String)filterProperty.getExtensionProps().get("COLUMN_CLASS_NAME");
            IValueHandler valueHandler = handlerMap.get(className);
            if (null != valueHandler) {
                return valueHandler.toRuntimeValue(originalValue);
            }
            else {
                return super.toRuntimeValue(originalValue);
            }
        }
        catch (Exception e) {
            return super.toRuntimeValue(originalValue);
        }
    }

    /**
     * 无需转换的直接调用super的同名方法
     */
    @Override
    public Object toDbFilterValue(Object runtimeValue)
    {
        try {
            // 获取列字段完整类型名称
            String className = (String)filterProperty.getExtensionProps().get("COLUMN_CLASS_NAME");
            IValueHandler valueHandler = handlerMap.get(className);
            if (null != valueHandler) {
                // The nested handlers override only toRuntimeValue and toCloudEntityFilterValue,
                // so this call uses ValueHandlerAdapter's toDbFilterValue.
                return valueHandler.toDbFilterValue(runtimeValue);
            }
            else {
                return super.toDbFilterValue(runtimeValue);
            }
        }
        catch (Exception e) {
            return super.toDbFilterValue(runtimeValue);
        }
    }

    public static class IntegerValueHandler extends ValueHandlerAdapter
    {

        @Override
        public Object toRuntimeValue(Object originalValue)
        {
            // Example: "42" gives 42; "4.2" or a value beyond the int range throws and the
            // delegate falls back.
            return Integer.parseInt(String.valueOf(originalValue));
        }

    }

    public static class LongValueHandler extends ValueHandlerAdapter
    {

        @Override
        public Object toRuntimeValue(Object originalValue)
        {
            // Example: "9000000000" gives 9000000000L; a decimal string throws.
            return Long.parseLong(String.valueOf(originalValue));
        }

    }

    public static class DateTimeValueHandler extends ValueHandlerAdapter
    {

        @Override
        public Object toRuntimeValue(Object originalValue)
        {
            String strValue = String.valueOf(originalValue);
            Long millis = Long.valueOf(strValue);
            // The Calendar uses the JVM's default time zone and locale, and only its instant is
            // set from the millis; for example 0 gives the epoch instant.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            return calendar;
        }

        @Override
        public Object toCloudEntityFilterValue(Object runtimeValue)
        {
            // Passes the runtime Calendar through as is.
            return runtimeValue;
        }

    }

    public static class DateValueHandler extends ValueHandlerAdapter
    {

        @Override
        public Object toRuntimeValue(Object originalValue)
        {
            String strValue = String.valueOf(originalValue);
            Long millis = Long.valueOf(strValue);
            // Same millisecond parsing as the time handler, but the result is a java.sql.Date; for
            // example 86400000 is one day after the epoch.
            return new Date(millis);
        }

        @Override
        public Object toCloudEntityFilterValue(Object runtimeValue)
        {
            return runtimeValue;
        }

    }

}
