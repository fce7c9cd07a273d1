/*
 * Adapts OceanBase in Oracle mode by reusing AbstractOracleSourceJDBCAdapter, replacing only the
 * driver class and the connection URL.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.StringUtils;

public class OceanBaseForOracleSourceJDBCAdapter extends AbstractOracleSourceJDBCAdapter {

    private static final String DRIVER = "com.oceanbase.jdbc.Driver";
    private static final String URL_TEMPLATE = "jdbc:oceanbase://%s:%s/%s";

    private OceanBaseForOracleSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new OceanBaseForOracleSourceJDBCAdapter();
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        if (StringUtils.isBlank(charset) && StringUtils.isBlank(timezone) && StringUtils.isBlank(otherSetting)) {
            return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }

        String customJDBCUrl = String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(),
                dataBase.getDbName()) + "?useUnicode=true";
        if (StringUtils.isNotBlank(charset)) {
            customJDBCUrl += "&characterEncoding=" + charset;
        }
        if (StringUtils.isNotBlank(timezone)) {
            customJDBCUrl += "&useTimezone=true&serverTimezone=" + timezone;
        }
        if (StringUtils.isNotBlank(otherSetting)) {
            customJDBCUrl += "&" + otherSetting;
        }

        return customJDBCUrl;
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }
}
