/*
 * Builds Oracle JDBC connection details for the shared adapter base, sending connections through
 * the Druid proxy driver with an encoding filter. getJDBCUrl picks a service-name or SID URL form
 * from the source's connect type. checkerDataBaseParams takes the model from the Oracle base class
 * and replaces its properties with entries for charset, time zone and the free-form other setting.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.JDBCModel;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据源适配类 oracle
 */
public class OracleSourceJDBCAdapter extends AbstractOracleSourceJDBCAdapter {

    public static final String URL_TEMPLATE_SID = "jdbc:oracle:thin:@%s:%s:%s";

    public static final String URL_CUSTOM_SID = "jdbc:wrap-jdbc:filters=encoding:jdbc:oracle:thin:@%s:%s:%s";

    public static final String URL_TEMPLATE_ServerName = "jdbc:oracle:thin:@//%s:%s/%s";

    public static final String URL_CUSTOM_SERVERNAME = "jdbc:wrap-jdbc:filters=encoding:jdbc:oracle:thin:@//%s:%s/%s";

    public static final String DRIVER = "com.alibaba.druid.proxy.DruidDriver";


    private OracleSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new OracleSourceJDBCAdapter();
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String urlTemplate;
        // Only the exact text "Server Name" selects the //host:port/service form. Any other
        // connect type, null included, gets the host:port:SID form, e.g. host db1, port 1521 and
        // name ORCL give ...thin:@db1:1521:ORCL.
        if ("Server Name".equals(dataBase.getConnectType())) {
            urlTemplate = URL_CUSTOM_SERVERNAME;
        } else {
            urlTemplate = URL_CUSTOM_SID;
        }
        String format = String.format(urlTemplate, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        StringBuilder URL = new StringBuilder(format);
        // The other setting is appended as a query string only in the service-name form, e.g.
        // ...@//db1:1521/ORCL?a=1. In the SID form it reaches the driver only as properties built
        // in checkerDataBaseParams.
        if (URL_CUSTOM_SERVERNAME.equals(urlTemplate)
                && dataBase.getAdvanceSetting() != null
                && dataBase.getAdvanceSetting().getOtherSetting() != null
                && StringUtils.isNotBlank(dataBase.getAdvanceSetting().getOtherSetting())) {
            String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
            URL.append("?").append(otherSetting);
        }
        return URL.toString();
    }

    @Override
    protected JDBCModel checkerDataBaseParams(DBSource dataBase) throws AbstractDBConnectException {
        JDBCModel jdbcModel = super.checkerDataBaseParams(dataBase);
        DBSource.DBSourceAdvanceSetting advanceSetting = dataBase.getAdvanceSetting();
        // This new map is passed to setProperties below even when it stays empty.
        Map<String, String> property = new HashMap<>(16);
        if (advanceSetting != null) {
            if (advanceSetting.getCharset() != null) {
                property.put("serverEncoding", advanceSetting.getCharset());
            }
            if (advanceSetting.getTimezone() != null) {
                // A set time zone adds two entries: useTimezone=true and serverTimezone holding
                // the value.
                property.put("useTimezone", "true");
                property.put("serverTimezone", advanceSetting.getTimezone());
            }
            String otherSetting = advanceSetting.getOtherSetting();
            if (StringUtils.isNotBlank(otherSetting)) {
                // The setting is split on & and then on =, and only pieces with exactly one =,
                // like a=1, are kept. A bare flag or a=b=c is dropped. A key seen again, including
                // serverEncoding, overwrites the earlier value.
                String[] splitProperty = otherSetting.split("&");
                for (String propertyStr : splitProperty) {
                    String[] propertyEntry = propertyStr.split("=");
                    if (propertyEntry.length == 2) {
                        property.put(propertyEntry[0], propertyEntry[1]);
                    }
                }
            }
        }
        jdbcModel.setProperties(property);
        return jdbcModel;
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }
}
