/*
 * Maps the data source's database type name to a dialect, with MySQL sources sharing the StarRocks
 * dialect.
 */
package com.dornemex.abi.query.sql.context.dialect;

import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DialectFactory {

    public static IDialect getDialect(IDirectDataSourceProvider dataSourceInfoProvider) {
        String type = dataSourceInfoProvider.getDirectDataSourceInfo().getDbType();

        // valueOf needs an exact, case-sensitive enum constant name and throws
        // IllegalArgumentException otherwise; constants other than the three listed yield null.
        DBSource.DBType dbType = DBSource.DBType.valueOf(type);
        switch (dbType) {
            case POSTGRESQL:
                return new PgSqlDialect(dataSourceInfoProvider);
            case STARROCKS:
            case MYSQL:
                return new StarRocksDialect(dataSourceInfoProvider);
            default:
                return null;
        }
    }
}
