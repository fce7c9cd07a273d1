/*
 * A SQL query context that also holds Querydsl SQLTemplates, chosen from the database type the
 * data-source provider reports and built on first request.
 */
package com.dornemex.abi.query.dsl.context;

import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.query.common.context.AbstractSqlQueryContext;
import com.querydsl.sql.SQLTemplates;

public class DslQueryContext extends AbstractSqlQueryContext {
    private SQLTemplates sqlTemplates;

    public DslQueryContext(IDirectDataSourceProvider dataSourceInfoProvider) {
        super(dataSourceInfoProvider);
    }

    public SQLTemplates getSQLTemplates() {
        if (sqlTemplates != null) {
            return sqlTemplates;
        }
        // valueOf throws IllegalArgumentException when the reported string matches no DBType
        // constant exactly, in which case nothing is cached and the next call tries again.
        DBSource.DBType type = DBSource.DBType.valueOf(dataSourceInfoProvider.getDirectDataSourceInfo().getDbType());
        sqlTemplates = SQLTemplatesFactory.getTemplatesFromConnection(type);
        return sqlTemplates;
    }

}
