/*
 * Converts filter condition values for a column by the full Java class name stored under the
 * property's COLUMN_CLASS_NAME extension entry. Date-like column classes go to a nested handler
 * that turns a millisecond count into a java.sql.Date. Every other class, and any failure while
 * looking up or converting, falls back to the inherited per-DataType conversion. The class name is
 * read again on each call, so the property's extension entry is consulted at conversion time
 * rather than at construction.
 */
package com.dornemex.abi.data.model.runtime.compare.valueconvert;

import com.dornemex.abi.data.model.designtime.FilterItem;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.util.valueconvert.IValueHandler;
import com.dornemex.abi.data.util.valueconvert.ValueHandlerAdapter;
import com.dornemex.abi.datasource.meta.DataType;

import java.sql.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * clickhouse条件值类型转换委托类
 * 
 *
 */
public class ClickhouseDataValueHandlerDelegate extends ComparePrimaryDataValueHandlerDelegate
{

    // 当前过滤字段
    private Property filterProperty;

    // 值类型转换处理实例缓存
    protected Map<String, IValueHandler> handlerMap;

    public ClickhouseDataValueHandlerDelegate(
            DataType dataType,
            FilterItem.CompareOp op,
            Property filterProperty)
    {
        super(dataType, op);
        this.filterProperty = filterProperty;
        // Runs after super(dataType, op) so the parent's handler setup is complete before this
        // class builds its own class-name map.
        initClickhouseDataValueHandlerMap();
    }

    // 初始化clickhouse数据库值类型转换实例缓存
    protected final void initClickhouseDataValueHandlerMap()
    {
        // Keys are exact class-name strings; a name not listed here, or a null name, finds no
        // handler and uses the parent conversion.
        handlerMap = new HashMap<>();
        handlerMap.put("java.util.Date", new DateValueHandler());
        handlerMap.put("java.sql.Date", new DateValueHandler());
        handlerMap.put("java.time.LocalDate", new DateValueHandler());
    }

    /**
     * 无需转换的直接调用super的同名方法
     */
    @Override
    public Object toRuntimeValue(Object originalValue)
    {
        // Any exception here, such as a missing extension map, a non-String entry or a value that
        // is not a number, is swallowed and the parent conversion is used instead.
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
                // For date columns this calls DateValueHandler's toDbFilterValue, which it
                // inherits from ValueHandlerAdapter unchanged.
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

    public static class DateValueHandler extends ValueHandlerAdapter
    {

        @Override
        public Object toRuntimeValue(Object originalValue)
        {
            // Expects epoch milliseconds in any form whose string form parses as a long; for
            // example 86400000 or "86400000" gives the Date one day after the epoch, while "abc"
            // throws and the delegate falls back to its parent.
            String strValue = String.valueOf(originalValue);
            long millis = Long.parseLong(strValue);
            return new Date(millis);
        }

        @Override
        public Object toCloudEntityFilterValue(Object runtimeValue)
        {
            // Passes the runtime Date through as is.
            return runtimeValue;
        }

    }

}
