/*
 * Dialect for PostgreSQL sources, named postgresql; it differs from the defaults only by reporting
 * ORDER BY alias support, leaving GROUP BY aliases unsupported.
 */
package com.dornemex.abi.query.sql.context.dialect;

import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class PgSqlDialect  extends AbstractDialect {

    public PgSqlDialect(IDirectDataSourceProvider dataSourceInfoProvider) {
        super(dataSourceInfoProvider);
    }

    @Override
    public String getName() {
        return "postgresql";
    }

    @Override
    public boolean supportOrderByAlias() {
        return true;
    }
}
