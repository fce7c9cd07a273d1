/*
 * Connects to Vastbase on top of the PostgreSQL-style adapter base. It replaces the JDBC URL,
 * driver class and version query, and it quotes identifiers with double quotes. Query parameters
 * are added to the URL only when the advanced settings contain non-blank values.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.StringUtils;

/**
 * vastbase类型数据源的连接策略类
 */

public class VastbaseSourceJDBCAdapter extends AbstractPGSourceDomain {

    private static final String URL_TEMPLATE = "jdbc:vastbase://%s:%s/%s";
    private static final String DRIVER = "cn.com.vastbase.Driver";

    private VastbaseSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new VastbaseSourceJDBCAdapter();
    }

    @Override
    public String getLeftDelimiter() {
        // Double quotes keep mixed-case or special identifiers intact in generated SQL.
        return "\"";
    }

    @Override
    public String getRightDelimiter() {
        return "\"";
    }

    @Override
    public String getJDBCUrl(DBSource dataBase) {
        String charset = dataBase.getAdvanceSetting().getCharset();
        String timezone = dataBase.getAdvanceSetting().getTimezone();
        String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
        // Blank here means null, empty or whitespace; if all three settings are blank the URL has
        // no query string at all.
        if (StringUtils.isBlank(charset) && StringUtils.isBlank(timezone) && StringUtils.isBlank(otherSetting)) {
            return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(),
            		dataBase.getDbName());
        } else {
        	String customJDBCUrl = String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(),
        			dataBase.getDbName()) + "?useUnicode=true";
        	if (StringUtils.isNotBlank(charset)) {
        		customJDBCUrl += "&characterEncoding=" + charset;
        	}
        	if (StringUtils.isNotBlank(timezone)) {
        		customJDBCUrl += "&serverTimezone=" + timezone;
        	}
        	if (StringUtils.isNotBlank(otherSetting)) {
        		// otherSetting goes in verbatim, so it must already be in key=value form, joined
        		// with "&".
        		customJDBCUrl += "&" + otherSetting;
        	}
        	return customJDBCUrl;
        }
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
