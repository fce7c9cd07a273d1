/*
 * Reuses the PostgreSQL adapter for DuckDB and overrides only the URL, the driver class and the
 * connection attributes. Every other query and behaviour is inherited.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;

import java.sql.Connection;
import java.sql.SQLException;

public class DuckDBSourceJdbcAdapter extends PostgreSQLSourceJDBCAdapter {

	public static final String URL_TEMPLATE = "jdbc:duckdb:%s";

	public static AbstractDBSourceJDBCAdapter newInstance() {
		return new DuckDBSourceJdbcAdapter();
	}

	/**
	 * create jdbcUrl 
	 * @param dataBase dbSource
	 * @return jdbcUrl
	 */
	@Override
	public String getJDBCUrl(DBSource dataBase) {
		// Only the address is used, as the database path: /data/a.duckdb gives
		// jdbc:duckdb:/data/a.duckdb. The port and name are ignored.
		return String.format(URL_TEMPLATE, dataBase.getDbAddress());
	}

	@Override
	public String getDriverClassName() {
		return "org.duckdb.DuckDBDriver";
	}
	
	@Override
	protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {
		// Leaves auto-commit off, so changes on this connection are not committed until the caller
		// commits.
		connection.setAutoCommit(false);
	}

}
