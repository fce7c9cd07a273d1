/*
 * Adds a driver class, double-quote delimiters and a URL built from address, port and database
 * name on top of AbstractPGSourceDomain; instances come only from newInstance.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;

public class GaussDBSourceJDBCAdapter extends AbstractPGSourceDomain {

    public static final String URL_TEMPLATE = "jdbc:opengauss://%s:%s/%s";

    public static final String DRIVER = "com.huawei.opengauss.jdbc.Driver";

    private GaussDBSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new GaussDBSourceJDBCAdapter();
    }

    @Override
    public String getLeftDelimiter() {
        return "\"";
    }

    @Override
    public String getRightDelimiter() {
        return "\"";
    }

    @Override
    public String getJDBCUrl(DBSource dbSource) {
        return String.format(URL_TEMPLATE, dbSource.getDbAddress(), dbSource.getDbPort(), dbSource.getDbName());
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }
}
