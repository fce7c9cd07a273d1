/*
 * Connects to TDSQL through its MySQL-compatible driver and inherits everything else from the
 * MySQL adapter base. getJDBCUrl picks between a fixed template, with cursor fetch and fetch size
 * 1000, and a custom template built from the source's charset, timezone and extra settings. Stored
 * procedure browsing returns null instead of throwing.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;

import java.util.List;

/**
 * TDSQL类型数据源的连接策略类
 */

public class TDSQLSourceJDBCAdapter extends AbstractMySQLSourceJDBCAdapter {

    /**
     * Differs from URL_TEMPLATE_MARIADB in its fetch size of 100 and the trailing
     * disableMariaDbDriver flag.
     */
    public static final String URL_TEMPLATE = "jdbc:tdsql-mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf-8&serverTimezone=Asia/Shanghai&zeroDateTimeBehavior=convertToNull&useCursorFetch=true&defaultFetchSize=100&disableMariaDbDriver";
    public static final String URL_TEMPLATE_MARIADB = "jdbc:tdsql-mysql://%s:%s/%s?useUnicode=true&characterEncoding=utf-8&serverTimezone=Asia/Shanghai&zeroDateTimeBehavior=convertToNull&useCursorFetch=true&defaultFetchSize=1000";
    /**
     * Five placeholders in order: address, port, database name, character encoding and server
     * timezone.
     */
    public static final String URL_CUSTOM_TEMPLATE = "jdbc:tdsql-mysql://%s:%s/%s?useUnicode=true&characterEncoding=%s&serverTimezone=%s";
    public static final String DRIVER = "com.tencentcloud.tdsql.mysql.cj.jdbc.Driver";

    private TDSQLSourceJDBCAdapter() {

    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new TDSQLSourceJDBCAdapter();
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        // Any non-null value selects the custom template, even an empty string. For example,
        // charset "" with timezone and otherSetting null gives
        // characterEncoding=utf-8&serverTimezone=Asia/Shanghai, and the cursor fetch options are
        // not added.
        if (charset != null || timezone != null || otherSetting != null) {
            String url = String.format(URL_CUSTOM_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName(),
                    charset == null || charset.isEmpty() ? "utf-8" : charset,
                    timezone == null || timezone.isEmpty() ? "Asia/Shanghai" : timezone);
            if (otherSetting != null) {
                // An empty but non-null otherSetting still adds a trailing "&".
                url += "&" + otherSetting;
            }
            return url;
        } else {
            // Used only when charset, timezone and otherSetting are all null.
            return String.format(URL_TEMPLATE_MARIADB, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
        }
    }

    @Override
    public String getDriverClassName() {
        return DRIVER;
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) {
        // Returns null rather than throwing, so callers must handle a null tree.
        return null;
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext,
                                                                       AbstractSource source, String storedProcedureName) {
        return null;
    }
}
