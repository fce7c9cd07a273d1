/*
 * Supplies JDBC connections for SQL queries by resolving a database dialect from the data source
 * provider once and delegating connection requests to that dialect.
 */
package com.dornemex.abi.query.sql.context;

import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.api.utils.LogUtils;
import com.dornemex.abi.query.common.context.AbstractSqlQueryContext;
import com.dornemex.abi.query.sql.context.dialect.DialectFactory;
import com.dornemex.abi.query.sql.context.dialect.IDialect;

import java.sql.Connection;

public class SqlQueryContext extends AbstractSqlQueryContext {

    protected IDialect _dialect;

    public SqlQueryContext(IDirectDataSourceProvider dataSourceInfoProvider) {
        super(dataSourceInfoProvider);
    }

    public IDialect getDialect() {
        // Resolved on first use and cached; if the factory returns null the field stays null and
        // resolution runs again on the next call.
        if (_dialect == null) {
            try {
                long start = System.currentTimeMillis();
                _dialect = DialectFactory.getDialect(dataSourceInfoProvider);
                // Logs the time dialect resolution took, in milliseconds, at debug level.
                LogUtils.debug("getDialect：%sms", System.currentTimeMillis() - start);
            } catch (Exception e) {
                // Any failure from the factory, including an unknown type name, is rethrown
                // unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        return _dialect;
    }

    @Override
    public Connection getConnection() {
        try {
            return getDialect().getConnection();
        } catch (AbstractDBConnectException e) {
            LogUtils.error("getConnection", e);
            throw new RuntimeException(e);
        }
    }
}
