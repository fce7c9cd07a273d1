package com.dornemex.abi.data.domain.source.dataset;

import com.dornemex.abi.datasource.meta.DataType;

/**
 * Row cursor over a source result: next() moves to a row, then its columns are read by index or by
 * alias.
 */
public interface IQingUniteDataSet {

    /**
     * 下一行
     */
    boolean next() throws Exception;

    /**
     * 读取当前游标列的数据。
     *
     * @param i        列索引
     * @param dataType 列类型
     * @return
     */
    Object readColumnData(int i, DataType dataType) throws Exception;

    /**
     * 读取当前游标列的数据。
     *
     * @param columnName 列别名
     * @param dataType   列类型
     * @return
     */
    Object readColumnData(String columnName, DataType dataType) throws Exception;

    /**
     * 检查字段是否存在
     */
    public boolean checkFieldExist(String columnName) throws Exception;
}
