package com.dornemex.abi.query.api.result;

/**
 * One result row. Values are read by query field id, or as whole arrays of values and names.
 */
public interface RowData {
    /**
     * 通过查询字段ID获取数据
     *
     * @param fieldId 查询字段ID
     * @return 数据
     */
    Object getData(String fieldId);

    /**
     * 获取所有数据
     *
     * @return 数据数组
     */
    Object[] getDataArray();

    /**
     * 获取所有的字段名称
     *
     * @return 字段名称数组
     */
    String[] getNames();
}
