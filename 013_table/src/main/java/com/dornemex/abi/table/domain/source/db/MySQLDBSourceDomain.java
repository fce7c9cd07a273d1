/*
 * Adjusts preview SQL for MySQL by appending a row limit in limited cases, and overrides the fetch
 * size with Integer.MIN_VALUE, which MySQL Connector/J treats as a request to stream rows one at a
 * time.
 */
package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;

public class MySQLDBSourceDomain extends DBSourceDomain {
    public MySQLDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    @Override
    protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo, RuntimeEntity runtimeEntity, int rows, boolean isPagination) {
        String sql = dbRuntimeInfo.getSql();
        // Paginated previews are returned unchanged.
        if(isPagination){
            return sql;
        }
        DBSource dataBase = (DBSource) runtimeEntity.getSource();
        // The limit is added only for a plain table with no in-memory filter. For example, rows
        // 100 gives "... limit 100"; with an unpushdownable filter, limiting first could drop rows
        // that would have passed it.
        if(dataBase.getUserSql(runtimeEntity.getAssociateName()) == null && runtimeEntity.getUnPushdownableFilter() == null) {
            sql = sql + " limit " + rows;
        }
        return sql;
    }

    @Override
    protected int getFetchSize() {
        return Integer.MIN_VALUE;
    }
}
