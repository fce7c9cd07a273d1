/*
 * Runs a query plan against a direct SQL data source. transformQuery turns the plan into a
 * QueryBuilder through the DSL converter factory. exeQuery and exeCountQuery each hand such a
 * builder to a new SqlQueryExecutor. All executors of one engine share the lazily built context,
 * and with it its cached SQL templates.
 */
package com.dornemex.abi.query.dsl;

import com.dornemex.abi.query.api.AbstractDirectQueryEngine;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.common.executor.SqlQueryExecutor;
import com.dornemex.abi.query.dsl.context.DslQueryContext;
import com.dornemex.abi.query.dsl.converter.DslQueryPlanConverterFactory;

import java.sql.SQLException;

/**
 * 基于Dsl的查询引擎
 */
public class DslDirectQueryEngine extends AbstractDirectQueryEngine<DslQueryContext> {
    @Override
    public DslQueryContext getContext() {
        // Built on first call and reused for later calls.
        if (null == context)
            context = new DslQueryContext(dataSourceInfoProvider);
        return context;
    }

    @Override
    protected QueryBuilder transformQuery(QueryPlan query) throws Exception {
        return DslQueryPlanConverterFactory.converter(this, query);
    }

    @Override
    protected QueryResult exeQuery(QueryPlan query, QueryBuilder queryBuilder) throws SQLException {
        SqlQueryExecutor sqlQueryExecutor = new SqlQueryExecutor(query, getContext());
        return sqlQueryExecutor.queryData(queryBuilder, processor);
    }

    @Override
    protected long exeCountQuery(QueryPlan query, QueryBuilder queryBuilder) throws SQLException {
        // Counting also uses a fresh executor but passes no result processor, since only a row
        // count comes back.
        SqlQueryExecutor sqlQueryExecutor = new SqlQueryExecutor(query, getContext());
        return sqlQueryExecutor.queryCount(queryBuilder);
    }
}
