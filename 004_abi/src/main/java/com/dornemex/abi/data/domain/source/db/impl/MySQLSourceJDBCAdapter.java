/*
 * Adapts a MySQL source on top of AbstractMySQLSourceJDBCAdapter. It chooses between a
 * fixed-default URL and a custom one built from the advanced settings, and adds MySQL LIMIT
 * paging.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;

public class MySQLSourceJDBCAdapter extends AbstractMySQLSourceJDBCAdapter {

    public static final String URL_TEMPLATE = "jdbc:mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf-8&serverTimezone=Asia/Shanghai&zeroDateTimeBehavior=convertToNull&useCursorFetch=true&defaultFetchSize=100&disableMariaDbDriver";
    public static final String URL_TEMPLATE_MARIADB = "jdbc:mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf-8&serverTimezone=Asia/Shanghai&zeroDateTimeBehavior=convertToNull&useCursorFetch=true&defaultFetchSize=1000";
    public static final String URL_CUSTOM_TEMPLATE = "jdbc:mysql://%s:%s/%s?useUnicode=true&characterEncoding=%s&serverTimezone=%s";
    public static final String DRIVER = "com.mysql.jdbc.Driver";

    private MySQLSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new MySQLSourceJDBCAdapter();
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();

        // With no advanced settings, the URL_TEMPLATE_MARIADB defaults apply: utf-8,
        // Asia/Shanghai, null for zero dates, and cursor fetch with fetch size 1000.
        if (charset == null && timezone == null && otherSetting == null) {
            return String.format(URL_TEMPLATE_MARIADB, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }

        // URL 中的 "+" 需编码
        String safeTimezone = timezone != null ? timezone.replace("+", "%2B") : "Asia/Shanghai";

        // The custom template carries only charset and timezone, so the fixed-default options such
        // as cursor fetch are absent on this path.
        String customJDBCUrl = String.format(URL_CUSTOM_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName(),
                charset != null ? charset : "utf-8", safeTimezone);
        if (otherSetting != null) {
            // otherSetting is joined with '&' and should not begin with one.
            customJDBCUrl += "&" + otherSetting;
        }

        return customJDBCUrl;
    }

    @Override
    public String getDriverClassName() {
        // TODO mysql8.0对应的是 com.mysql.cj.jdbc.Driver
        return DRIVER;
    }

    @Override
    public String getPageSql(String sql, long offset, int limit, Integer ksqlDbType) {
        // Uses MySQL's "limit offset , count" form: offset 20 and limit 10 give "<sql> limit 20 ,
        // 10". ksqlDbType is not used.
        return sql + " limit " + offset + " , " + limit;
    }
}
