package com.dornemex.abi.query.api.result;

import java.util.List;

/**
 * Rows are filled through readResult with a ResultProcessor. getCount gives the row total and
 * getRow reads one row by index.
 */
public interface QueryResult {
    /**
     * 读取结果
     *
     * @param resultProcessor 结果处理器
     * @throws Exception 异常
     */
    void readResult(ResultProcessor resultProcessor) throws Exception;

    /**
     * 获取所有查询结果行
     *
     * @return 查询结果行列表
     */
    List<RowData> getResult();

    /**
     * 获取记录数
     *
     * @return 记录行数
     */
    int getCount();

    /**
     * 获取指定位置的查询结果行
     *
     * @param row 行索引
     * @return 查询结果行
     */
    RowData getRow(int row);
}
