/*
 * Dialect that DialectFactory returns for both STARROCKS and MYSQL types, named starrocks; it
 * reports alias support in GROUP BY and ORDER BY and keeps the default connection and identifier
 * handling.
 */
package com.dornemex.abi.query.sql.context.dialect;

import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class StarRocksDialect extends AbstractDialect {

    public StarRocksDialect(IDirectDataSourceProvider dataSourceInfoProvider) {
        super(dataSourceInfoProvider);
    }

    @Override
    public String getName() {
        return "starrocks";
    }

    @Override
    public boolean supportGroupByAlias() {
        return true;
    }

    @Override
    public boolean supportOrderByAlias() {
        return true;
    }
}
