/*
 * Gives SQL query code database connections, physical table names and parsed formula expressions,
 * all built on one direct data source provider. The parsing entry point passes this context to the
 * shared formula parser, so references in a formula are resolved against this context. The
 * table-name lookup and the function check report through return values and never throw, while the
 * connection and parsing methods rethrow failures unchecked.
 */
package com.dornemex.abi.query.common.context;

import com.dornemex.abi.common.grammar.exception.ParserException;
import com.dornemex.abi.common.grammar.expr.AbstractFunctionExpr;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.context.AbstractQueryContext;
import com.dornemex.abi.query.api.utils.LogUtils;
import com.dornemex.abi.query.common.func.CustomFunctionExpr;
import com.dornemex.abi.query.common.func.QueryFormulaParser;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AbstractSqlQueryContext extends AbstractQueryContext {

    /**
     * Set once by the constructor and used for both connections and the table-name map.
     */
    protected IDirectDataSourceProvider dataSourceInfoProvider;

    public AbstractSqlQueryContext(IDirectDataSourceProvider provider) {
        this.dataSourceInfoProvider = provider;
    }

    public Connection getConnection() {
        try {
            // Waits up to five minutes for a connection, and any exception is wrapped in a
            // RuntimeException so callers need no checked-exception handling.
            return dataSourceInfoProvider.getConnection(5L, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 获取真实表名
    public String getRealTableName(String name){

        try {
            Map<String,String> map = dataSourceInfoProvider.getRealTableNameMap();
            // A name missing from the map yields the input name, as does an
            // AbstractDataSourceException thrown by the provider.
            String realTableName = map.get(name);
             return realTableName != null ? realTableName : name;
        } catch (AbstractDataSourceException e) {
            // 忽略
        }
        return name;
    }

    /**
     * 根据公式获取Expression
     */
    public IExpr parseExpr(String formula) {
        try {
            return QueryFormulaParser.getInstance().parse(formula, this);
        } catch (ParserException e) {
            LogUtils.error("parseExpr error:" + formula, e);
            // The formula text is logged before rethrowing, because the unchecked wrapper alone
            // does not show which formula failed.
            throw new RuntimeException(e);
        }
    }

    public boolean isInvalidExprNode(AbstractFunctionExpr fun) {
        // The name is lowercased in English locale before matching, so for example "RunningSum"
        // counts as invalid just like "runningsum".
        return CustomFunctionExpr.unsupported(fun.getName());
    }
}
