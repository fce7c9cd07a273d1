/*
 * Inherits all behaviour from DBSourceDomain and changes only how a page is cut from a query.
 */
package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;

/**
 * Oracle and the databases that share its dialect here (DM, Kingbase, YashanDB).
 */
public class OracleDBSourceDomain extends DBSourceDomain {
    public OracleDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    // Oracle 没有 LIMIT 语法, 使用标准的 OFFSET-FETCH 实现分页
    @Override
    protected String buildPaginationSql(String sql, int pageSize, int offset) {
        // The offset counts skipped rows, not pages: pageSize 20 and offset 40 give rows 41 to 60.
        return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + pageSize + " ROWS ONLY";
    }
}
