package com.dornemex.abi.data.util.valueconvert;

/**
 * 值处理器，用于原始参数值（例如，参数条件中所填写的值），和<\br>
 * <li>运行时值(例如，系统变量实际值，或者时间范围条件的开始或结束时间)之间转换。
 */
public interface IValueHandler {

    /**
     * 将原始数据值转换为运行时数据值
     *
     */
    Object toRuntimeValue(Object originalValue);

    /**
     * 将运行时数据值转换为数据库查询语句的过滤条件参数值
     *
     */
    Object toDbFilterValue(Object runtimeValue);

    /**
     * 将运行时数据值转换为实体服务查询语句的过滤条件参数值
     *
     */
    Object toCloudEntityFilterValue(Object runtimeValue);

}
