/*
 * Adds a driver class, a version query and double-quote delimiters on top of
 * AbstractPGSourceDomain, and builds a JDBC URL from address, port, database name and optional
 * advanced settings.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.StringUtils;

public class GBaseSourceJDBCAdapter extends AbstractPGSourceDomain {

	/**
	 * gbase jdbcurl
	 */
	private static final String URL_TEMPLATE = "jdbc:gbase://%s:%s/%s";
	private static final String URL_CUSTOM_TEMPLATE = "jdbc:gbase://%s:%s/%s?useUnicode=true";

	/**
	 * gbase驱动名称
	 */
	private static final String DRIVER = "org.gbase.Driver", SELECT_VERSION_SQL = "SELECT VERSION() AS VERSION";

	/**
	 * Instances are created only through newInstance.
	 */
	private GBaseSourceJDBCAdapter() {
	}

	public static AbstractDBSourceJDBCAdapter newInstance() {
		return new GBaseSourceJDBCAdapter();
	}

	/**
	 * With no charset, timezone or extra settings the plain URL is used. Otherwise the custom
	 * template already ends in "?useUnicode=true", so each present setting is appended after "&";
	 * e.g. charset utf8, a blank timezone and extra a=b give
	 * "...?useUnicode=true&characterEncoding=utf8&a=b".
	 */
	@Override
	protected String getJDBCUrl(DBSource dataBase) {
		String charset = dataBase.getAdvanceSetting().getCharset();
		String timezone = dataBase.getAdvanceSetting().getTimezone();
		String otherSetting = dataBase.getAdvanceSetting().getOtherSetting();
		if (StringUtils.isBlank(charset) && StringUtils.isBlank(timezone) && StringUtils.isBlank(otherSetting)) {
			return String.format(URL_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(), dataBase.getDbName());
		}

		String customJDBCUrl = String.format(URL_CUSTOM_TEMPLATE, dataBase.getDbAddress(), dataBase.getDbPort(),
				dataBase.getDbName());
		if (StringUtils.isNotBlank(charset)) {
			customJDBCUrl += "&characterEncoding=" + charset;
		}
		if (StringUtils.isNotBlank(timezone)) {
			customJDBCUrl += "&serverTimezone=" + timezone;
		}

		// 添加其他的参数
		if (StringUtils.isNotBlank(otherSetting)) {
			// The extra settings text is appended exactly as given, after the charset and timezone
			// pairs.
			customJDBCUrl += "&" + otherSetting;
		}

		return customJDBCUrl;
	}

	@Override
	protected String getDriverClassName() {
		return DRIVER;
	}

	@Override
	public String getSelectVersionSql() {
		return SELECT_VERSION_SQL;
	}

	@Override
	public String getLeftDelimiter() {
		return "\"";
	}

	@Override
	public String getRightDelimiter() {
		return "\"";
	}
}
