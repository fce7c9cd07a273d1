/*
 * Runs SQL queries directly against a data source by plugging SQL-specific steps into the abstract
 * engine. A plan is first converted into a QueryBuilder by SqlQueryPlanConverter, then executed by
 * SqlQueryExecutor against the engine's single SqlQueryContext.
 */
package com.dornemex.abi.query.sql;

import com.dornemex.abi.query.api.AbstractDirectQueryEngine;
import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.api.result.QueryResult;
import com.dornemex.abi.query.common.executor.SqlQueryExecutor;
import com.dornemex.abi.query.sql.context.SqlQueryContext;
import com.dornemex.abi.query.sql.converter.SqlQueryPlanConverter;

import java.sql.SQLException;

public class SqlDirectQueryEngine extends AbstractDirectQueryEngine<SqlQueryContext> {

    @Override
    public SqlQueryContext getContext() {
        // The context is built once from the engine's data source provider and reused by every
        // later call, including each exeQuery.
        if (context == null) {
            context = new SqlQueryContext(dataSourceInfoProvider);
        }
        return context;
    }

    @Override
    protected QueryBuilder transformQuery(QueryPlan query) {
        SqlQueryPlanConverter converter = new SqlQueryPlanConverter(this);
        return converter.converter(query);
    }

    @Override
    protected QueryResult exeQuery(QueryPlan query, QueryBuilder queryBuilder) throws SQLException {
        // A new executor is created per query; it gets the lazily created context, and the
        // inherited processor is handed to queryData.
        SqlQueryExecutor sqlQueryExecutor = new SqlQueryExecutor(query, getContext());
        return sqlQueryExecutor.queryData(queryBuilder, processor);
    }

    @Override
    protected long exeCountQuery(QueryPlan query, QueryBuilder queryBuilder) {
        return 0;
    }
}
