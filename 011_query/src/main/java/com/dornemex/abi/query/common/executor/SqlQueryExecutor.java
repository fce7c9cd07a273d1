/*
 * Runs SQL produced by a QueryBuilder over JDBC, either reading the rows into a SqlQueryResult or
 * fetching a single count. Both paths open a connection from the shared context, bind the
 * builder's parameters by position and execute. Try-with-resources closes the result set, the
 * statement and then the connection when each block exits. For that reason queryData hands the
 * open result set to the result object and reads it through the ResultProcessor inside the
 * innermost block. Each step's elapsed time is logged at debug level, and start is reset after
 * every log.
 */
package com.dornemex.abi.query.common.executor;

import com.dornemex.abi.query.api.common.query.QueryPlan;
import com.dornemex.abi.query.api.converter.QueryBuilder;
import com.dornemex.abi.query.api.executor.QueryExecutor;
import com.dornemex.abi.query.api.result.ResultProcessor;
import com.dornemex.abi.query.api.utils.LogUtils;
import com.dornemex.abi.query.common.context.AbstractSqlQueryContext;
import com.dornemex.abi.query.common.result.SqlQueryResult;
import com.dornemex.abi.query.common.util.SqlRender;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class SqlQueryExecutor implements QueryExecutor {

    private final QueryPlan query;
    /**
     * Supplies connections for every query and is also handed to each SqlQueryResult.
     */
    private final AbstractSqlQueryContext context;

    public SqlQueryExecutor(QueryPlan query, AbstractSqlQueryContext context) {
        this.query = query;
        this.context = context;
    }

    /**
     * 查询数据
     */
    @Override
    public SqlQueryResult queryData(QueryBuilder builder, ResultProcessor resultProcessor) throws SQLException {
        long start = System.currentTimeMillis();
        String sql = builder.toQuery();
        LogUtils.debug("toQuery：%sms", System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        // The result object is created before any connection is opened, so its setup time is
        // logged apart from the connection time.
        SqlQueryResult sqlQueryResult = new SqlQueryResult(query, context);
        LogUtils.debug("SqlQueryResult：%sms", System.currentTimeMillis() - start);

        start = System.currentTimeMillis();
        try (Connection conn = context.getConnection()) {
            //1.获取数据库连接
            LogUtils.debug("getConnection：%sms", System.currentTimeMillis() - start);
            start = System.currentTimeMillis();


            //2.格式化输出SQL的详细执行情况，用于调试
            if (LogUtils.isDebugEnabled()) {
                // Rendering the SQL with its parameters is done only when debug logging is on,
                // which avoids the cost otherwise.
                LogUtils.debug("\n" + SqlRender.render(sql, builder.getParams()));
            }

            //3.预处理SQL语句
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                //4.为预编译的SQL语句设置参数
                List<Object> nullFriendlyBindings = builder.getParams();
                for (int i = 0; i < nullFriendlyBindings.size(); ++i) {

                    // JDBC parameter indexes start at 1, so list element 0 binds to placeholder 1,
                    // element 1 to placeholder 2, and so on.
                    ps.setObject(i + 1, nullFriendlyBindings.get(i));
                }
                //5.设置ResultSet每次检索的行数，从而优化性能
                ps.setFetchSize(5000);
                //6.执行查询,并对查询结果集进行处理
                try (ResultSet rs = ps.executeQuery()) {
                    LogUtils.debug("executeQuery：%sms", System.currentTimeMillis() - start);
                    start = System.currentTimeMillis();
                    sqlQueryResult.setResultSet(rs);
                    // Rows must be read here while rs is open. Moving this call after the try
                    // block would read from a closed result set.
                    sqlQueryResult.readResult(resultProcessor);
                    LogUtils.debug("readResultSet：%sms, total data: %s", System.currentTimeMillis() - start, sqlQueryResult.getTotalCount());
                }
            }
        }

        return sqlQueryResult;
    }

    public long queryCount(QueryBuilder builder) throws SQLException {
        String countSql = builder.toCountQuery();
        // A null count query means the builder offers no count, and -1 reports that without
        // opening a connection.
        if (countSql == null) return -1;

        long start = System.currentTimeMillis();
        try (Connection conn = context.getConnection()) {
            LogUtils.debug("getConnection for count：%sms", System.currentTimeMillis() - start);
            start = System.currentTimeMillis();

            try (PreparedStatement ps = conn.prepareStatement(countSql)) {
                List<Object> nullFriendlyBindings = builder.getCountParams();
                for (int i = 0; i < nullFriendlyBindings.size(); ++i) {
                    ps.setObject(i + 1, nullFriendlyBindings.get(i));
                }
                if (LogUtils.isDebugEnabled()) {
                    // Logged after binding, with the same list that was bound, so the rendered SQL
                    // matches what executes.
                    LogUtils.debug("\n" + SqlRender.render(countSql, nullFriendlyBindings));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    LogUtils.debug("executeCountQuery：%sms", System.currentTimeMillis() - start);
                    if (rs.next()) {
                        // Only the first column of the first row is read, which is the count.
                        return rs.getLong(1);
                    }
                }
            }
        }
        // Also reached when the count query returns no rows.
        return -1;
    }


}
