package com.dornemex.abi.query.api.converter;

import com.dornemex.abi.query.api.common.query.QueryPlan;

/**
 * 查询计划到SQL语句转换器
 */
public interface QueryPlanConverter {
    /**
     * 查询计划到SQL语句转换器
     *
     * @param queryPlan 查询计划
     * @return 可执行查询构建器
     * @throws Exception 异常
     */
    QueryBuilder converter(QueryPlan queryPlan) throws Exception;
}
