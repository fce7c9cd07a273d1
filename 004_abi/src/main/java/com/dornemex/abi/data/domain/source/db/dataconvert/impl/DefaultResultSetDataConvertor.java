/*
 * Turns one column of the current ResultSet row into a Java value chosen by the field's DataType:
 * booleans, numbers as BigDecimal, dates, timestamps, or text for any other type. getData resolves
 * the column name to a position once and caches it in columnIndexMap, then dispatches on the type.
 * Numeric columns go through the protected getNumber hook, which subclasses override to read
 * values in a driver-specific way.
 */
package com.dornemex.abi.data.domain.source.db.dataconvert.impl;

import com.dornemex.abi.data.domain.source.db.dataconvert.IResultSetDataConvertor;
import com.dornemex.abi.datasource.meta.DataType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DefaultResultSetDataConvertor implements IResultSetDataConvertor {

    /**
     * Name-to-position cache filled by getData; it is keyed by name only, so one instance assumes
     * every ResultSet it reads puts a given column at the same position.
     */
    private Map<String, Integer> columnIndexMap = new HashMap<>();

    public DefaultResultSetDataConvertor() {
    }

    //取值失败时不抛错，返回 null；小数位超过15位时四舍五入到15位
    protected Object getNumber(ResultSet resultSet, int columnIndex) throws SQLException {
        BigDecimal bigDecimal = null;
        try {
            // Rounding example: 0.12345678901234567 has scale 17 and becomes 0.123456789012346
            // with HALF_UP, while values with scale 15 or less pass through unchanged.
            bigDecimal = resultSet.getBigDecimal(columnIndex);
            if(bigDecimal != null && bigDecimal.scale() > 15) {
                bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
            }
        } catch (Exception ignore) {
        }
        return bigDecimal;
    }
    /**
     * 根据字段名和字段类型从 {@link ResultSet} 中获取对应的数据对象。
     *
     * <table border="1">
     *   <caption>字段类型与返回值对应关系</caption>
     *   <thead>
     *     <tr><th>字段类型</th><th>返回值类型</th><th>说明</th></tr>
     *   </thead>
     *   <tbody>
     *     <tr><td>{@link DataType#INT}</td><td>BigDecimal</td><td>结果为数值型</td></tr>
     *     <tr><td>{@link DataType#NUMBER}</td><td>BigDecimal</td><td>结果为数值型</td></tr>
     *     <tr><td>{@link DataType#BOOLEAN}</td><td>Boolean</td><td>结果为布尔值</td></tr>
     *     <tr><td>{@link DataType#DATE}</td><td>java.sql.Date</td><td>结果为日期类型</td></tr>
     *     <tr><td>{@link DataType#DATETIME}</td><td>java.sql.Timestamp</td><td>结果为日期时间类型</td></tr>
     *     <tr><td>默认（其他类型）</td><td>String</td><td>默认返回字符串</td></tr>
     *   </tbody>
     * </table>
     *
     * @param resultSet     SQL查询结果集。
     * @param associateName 字段名。
     * @param inputDataType 字段类型。
     * @return 查询结果。
     * @throws SQLException SQL异常。
     */
    @Override
    public Object getData(ResultSet resultSet, String associateName, DataType inputDataType) throws SQLException {
        int columnIndex = 0;
        // The first call for a name pays for findColumn, which throws SQLException for an unknown
        // name before anything is cached; later calls reuse the stored position.
        if (!columnIndexMap.containsKey(associateName)) {
            columnIndex = resultSet.findColumn(associateName);
            columnIndexMap.put(associateName, columnIndex);
        } else {
            columnIndex = columnIndexMap.get(associateName);
        }
        Object priColumnValue = null;
        switch (inputDataType) {
            // getBoolean yields false for SQL NULL, so a null boolean column cannot be told apart
            // from false in the returned value.
            case BOOLEAN:
                //结果为布尔值
                priColumnValue = resultSet.getBoolean(columnIndex);
                break;
            case INT:
            case NUMBER:
                //结果为数值型
                priColumnValue = getNumber(resultSet, columnIndex);
                break;
            case DATE:
                //结果为日期类型
                priColumnValue = resultSet.getDate(columnIndex);
                break;
            case DATETIME:
                //结果为日期时间类型
                priColumnValue = resultSet.getTimestamp(columnIndex);
                break;
            // Every other DataType is read as text; getDate, getTimestamp and getString all return
            // null for SQL NULL.
            default:
                priColumnValue = resultSet.getString(columnIndex);
                break;
        }
        return priColumnValue;
    }

}
