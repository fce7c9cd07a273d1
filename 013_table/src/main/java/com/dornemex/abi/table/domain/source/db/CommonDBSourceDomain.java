/*
 * Uses the base DB source domain behaviour unchanged for a given JDBC adapter.
 */
package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;

public class CommonDBSourceDomain extends DBSourceDomain {
    public CommonDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }
}
