package com.dornemex.abi.query.api.result;

import com.dornemex.abi.query.api.common.query.QueryPlan;

/**
 * Called for each row together with its plan. The return value reports whether the row was
 * handled.
 */
public interface ResultProcessor {
    /**
     * 处理结果
     *
     * @param rowData   待处理行
     * @param queryPlan 查询计划
     * @return 是否处理成功
     * @throws Exception 处理异常
     */
    boolean process(RowData rowData, QueryPlan queryPlan) throws Exception;
}
