/*
 * Gives every dialect its default behaviour: identifiers are returned unchanged, aliases are
 * reported as unsupported in GROUP BY and ORDER BY, and connections come from the data source
 * provider. Subclasses override only the answers that differ for their database.
 */
package com.dornemex.abi.query.sql.context.dialect;

import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

public abstract class AbstractDialect implements IDialect {

    protected IDirectDataSourceProvider dataSourceInfoProvider;

    public  AbstractDialect(IDirectDataSourceProvider dataSourceInfoProvider){
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    @Override
    public String warpFieldDelimiter(String field) {
        return field;
    }

    @Override
    public String warpTableDelimiter(String tableAssociateName) {
        return tableAssociateName;
    }

    @Override
    public boolean supportGroupByAlias() {
        return false;
    }

    @Override
    public boolean supportOrderByAlias() {
        return false;
    }

    @Override
    public Connection getConnection() throws AbstractDBConnectException {
        try {
            // Waits up to five minutes for a connection; a provider failure is rethrown as an
            // unchecked IllegalStateException rather than the declared connect exception.
            return dataSourceInfoProvider.getConnection(5L, TimeUnit.MINUTES);
        } catch (AbstractDataSourceException e) {
            throw new IllegalStateException("Failed to obtain a connection from the data source provider", e);
        }
    }
}
