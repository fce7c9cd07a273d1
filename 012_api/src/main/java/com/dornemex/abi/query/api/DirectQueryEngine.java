package com.dornemex.abi.query.api;

import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.api.result.ResultProcessor;

/**
 * 执行查询语句的接口
 */
public interface DirectQueryEngine {

    /**
     * 计算明细数据查询结果
     */
    QueryResult calc(QueryPlan query) throws Exception;

    /**
     * 计算明细数据查询结果总数
     */
    long calcTotalCount(QueryPlan query) throws Exception;

    /**
     * 设置数据源信息提供者
     */
    void setDataSourceInfoProvider(IDirectDataSourceProvider dataSourceInfoProvider);

    /**
     * 设置结果处理器（后处理器）
     */
    void setResultProcessor(ResultProcessor processor);

}
