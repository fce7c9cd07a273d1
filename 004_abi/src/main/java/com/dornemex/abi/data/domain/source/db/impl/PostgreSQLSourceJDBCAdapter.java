/*
 * Supplies PostgreSQL connection details: the driver class, a version query and identifier
 * delimiters. The URL is built from host, port and database with fixed driver options, and
 * optional charset, time zone and extra parameters are appended to its query string.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;

/**
 * 数据源适配类 postgresql
 */
public class PostgreSQLSourceJDBCAdapter extends AbstractPGSourceDomain {

    public static final String URL_TEMPLATE = "jdbc:postgresql://%s:%s/%s?OpenSourceSubProtocolOverride=true&escapeSyntaxCallMode=call";

    public static final String DRIVER = "org.postgresql.Driver";

    PostgreSQLSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new PostgreSQLSourceJDBCAdapter();
    }


    @Override
    public String getLeftDelimiter() {
        // The abi.pg.sqltable.delimiter JVM system property overrides the double quote. Both
        // delimiter methods read the same property, so the left and right quotes are always
        // identical.
        String delimiter = System.getProperty("abi.pg.sqltable.delimiter");
        if (null == delimiter) {
            return "\"";
        } else {
            return delimiter;
        }
    }

    @Override
    public String getRightDelimiter() {
        String delimiter = System.getProperty("abi.pg.sqltable.delimiter");
        if (null == delimiter) {
            return "\"";
        } else {
            return delimiter;
        }
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();

        // With none of the three settings present, the plain template is returned unchanged.
        if (charset == null
                && timezone == null
                && otherSetting == null) {
            return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }

        // The plus sign is percent-encoded so a zone like GMT+8 reaches the driver as GMT%2B8
        // instead of being decoded as a space.
        String safeTimezone = timezone != null ? timezone.replace("+", "%2B") : null;
        String customJDBCUrl = String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(),
                dataBase.getDbName());
        // The template already ends in a query string, so each addition starts with &, e.g.
        // charset UTF8 appends &useUnicode=true&characterEncoding=UTF8.
        if (charset != null) {
            customJDBCUrl += "&useUnicode=true&characterEncoding=" + charset;
        }
        if (safeTimezone != null) {
            customJDBCUrl += "&serverTimezone=" + safeTimezone;
        }
        if (otherSetting != null) {
            customJDBCUrl += "&" + otherSetting;
        }
        return customJDBCUrl;
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public String getSelectVersionSql() {
        return "SELECT VERSION() AS VERSION";
    }
}
