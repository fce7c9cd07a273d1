package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;

public class SQLServerDBSourceDomain extends DBSourceDomain {
    public SQLServerDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    // SQL Server 使用 OFFSET-FETCH 实现分页, 必须要求 sql 中有 order by 子句
    // 这里使用 order by (SELECT NULL) + offset-fetch 的方式
    @Override
    protected String buildPaginationSql(String sql, int pageSize, int offset) {
        // Example with offset 20 and pageSize 10: "... ORDER BY (SELECT NULL) OFFSET 20 ROWS FETCH
        // NEXT 10 ROWS ONLY". The row order between pages is not defined.
        return sql + " ORDER BY (SELECT NULL) OFFSET " + offset + " ROWS FETCH NEXT "+ pageSize + " ROWS ONLY";
    }
}
