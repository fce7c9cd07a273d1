/*
 * Database source domain that adds nothing to the base class, so all behaviour comes from
 * AbstractDBSourceDomain with the given JDBC adapter.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;

public class CommonDBSourceDomain extends AbstractDBSourceDomain {
    public CommonDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

}
