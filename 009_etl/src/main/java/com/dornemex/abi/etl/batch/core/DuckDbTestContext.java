package com.dornemex.abi.etl.batch.core;

/** It creates a test DuckDB URL for a database file in the temp directory.
 *
 * **/
public class DuckDbTestContext {
	// DuckDB connection URL
	private static final String DB_URL = buildUrl("default.duckdb");

	public static String buildUrl(String dbName) {
		String tmpDir = System.getProperty("java.io.tmpdir");
		// A separator is added only if missing: tmpdir /tmp gives
		// jdbc:duckdb:/tmp/duckdb_mvp_default.duckdb.
		String path = (tmpDir.endsWith("/") || tmpDir.endsWith("\\")) ? tmpDir : tmpDir + System.getProperty("file.separator");
		String file = path + "duckdb_mvp_" + dbName;
		return "jdbc:duckdb:" + file;
	}

	public static String getDbUrl() {
		return DB_URL;
	}
}
