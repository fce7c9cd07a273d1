package com.dornemex.abi.query.api.executor;

import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.api.result.ResultProcessor;

import java.sql.SQLException;

/**
 * 查询执行器
 */
public interface QueryExecutor {
    /**
     * 执行查询
     *
     * @param queryBuilder    查询语句
     * @param resultProcessor 结果处理器
     * @return 查询结果
     * @throws SQLException SQL异常
     */
    QueryResult queryData(QueryBuilder queryBuilder, ResultProcessor resultProcessor) throws SQLException;
}
