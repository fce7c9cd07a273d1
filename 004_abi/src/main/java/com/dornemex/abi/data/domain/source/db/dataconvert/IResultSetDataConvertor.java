package com.dornemex.abi.data.domain.source.db.dataconvert;

import com.dornemex.abi.datasource.meta.DataType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 类解释：SQL语句ResultSet 转化器
 *
 */
public interface IResultSetDataConvertor {

    /**
     * 方法解释：根据字段的数据类型，返回查询结果（返回的数据类型需要根据数据类型进行转换）
     *
     * @param resultSet     查询结果集
     * @param associateName 关联名称
     * @param inputdataType 字段的数据类型
     * @return {@link Object}
     * @throws SQLException SQL异常
     */
    Object getData(ResultSet resultSet, String associateName, DataType inputdataType) throws SQLException;
}
