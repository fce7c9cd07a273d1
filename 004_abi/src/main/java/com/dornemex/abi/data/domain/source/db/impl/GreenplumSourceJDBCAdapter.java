/*
 * Builds the JDBC connection settings for a Greenplum source on top of AbstractPGSourceDomain. The
 * URL comes from the DBSource address, port, database name and advanced settings. The class also
 * supplies the driver class name and double-quote identifier delimiters. Instances come only from
 * newInstance, because the constructor is private.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.model.designtime.source.DBSource;

public class GreenplumSourceJDBCAdapter extends AbstractPGSourceDomain {

    // jdbc:pivotal:greenplum://<host>:<port>;[<property1>=<value1>;]…
    // 例如：jdbc:pivotal:greenplum://127.0.0.1:5432;DatabaseName=DVDRENTAL
    public static final String URL_TEMPLATE = "jdbc:pivotal:greenplum://%s:%s;DatabaseName=%s";
    public static final String URL_CUSTOM_TEMPLATE = "jdbc:pivotal:greenplum://%s:%s;DatabaseName=%s;useUnicode=true;characterEncoding=%s;serverTimezone=%s;";
    public static final String DRIVER = "com.pivotal.jdbc.GreenplumDriver";


    private GreenplumSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new GreenplumSourceJDBCAdapter();
    }

    @Override
    protected String getJDBCUrl(DBSource dataBase) throws AbstractDBConnectException {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();

        if (isEmpty(charset) && isEmpty(timezone) && isEmpty(otherSetting)) {
            return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }

        String customUrl = String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName()) + ";useUnicode=true;";
        if (!isEmpty(charset)) {
            customUrl += "characterEncoding=" + charset + ";";
        }
        if (!isEmpty(timezone)) {
            customUrl += "serverTimezone=" + timezone + ";";
        }
        if (!isEmpty(otherSetting)) {
            // The text built so far always ends in ';', so otherSetting is appended verbatim with
            // no separator and must carry well-formed pairs of its own.
            customUrl += otherSetting;
        }
        return customUrl;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public String getLeftDelimiter() {
        // Identifiers are quoted with double quotes on both sides.
        return "\"";
    }

    @Override
    public String getRightDelimiter() {
        return "\"";
    }
}
