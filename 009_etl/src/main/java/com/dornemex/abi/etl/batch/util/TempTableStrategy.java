package com.dornemex.abi.etl.batch.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 临时表策略工具类
 *
 * <p>提供临时表创建策略的公共方法，用于：
 * <ul>
 *   <li>获取表的行数统计</li>
 *   <li>根据行数阈值决定使用 TEMP TABLE 还是 TABLE</li>
 *   <li>生成符合策略的建表 SQL</li>
 * </ul>
 *
 */
public final class TempTableStrategy {

    private TempTableStrategy() {}

    /**
     * Tables with fewer than 500,000 rows get CREATE TEMP TABLE, and tables at or above it get
     * CREATE TABLE.
     */
    private static final long ROW_COUNT_THRESHOLD = 500_000L;

    public static long getRowCount(Connection connection, String tableName) throws SQLException {
        String sql = "SELECT COUNT(*) AS cnt FROM " + tableName;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getLong("cnt");
            }
            return 0L;
        }
    }

    /**
     * Runs a full COUNT(*) on every call. For example, 499,999 rows gives true and 500,000 gives
     * false.
     */
    public static boolean shouldUseTempTable(Connection conn, String tableName) throws SQLException {
        long rowCount = getRowCount(conn, tableName);
        return rowCount < ROW_COUNT_THRESHOLD;
    }

    public static long getThreshold() {
        return ROW_COUNT_THRESHOLD;
    }

    /**
     * 根据策略生成创建临时表的 SQL
     *
     * <p>根据 useTempTable 参数决定使用
     * {@code CREATE TEMP TABLE} 还是 {@code CREATE TABLE}。
     *
     * @param tempTableName 新表名
     * @param sourceTable 源表名
     * @param useTempTable 是否啟用临时表策略
     * @param conn 数据库连接
     * @return 建表 SQL
     * @throws SQLException SQL 异常
     */
    public static String buildCreateTempTableSql(String tempTableName,
                                                  String sourceTable,
                                                  boolean useTempTable,
                                                  Connection conn) throws SQLException {
        // Both forms copy every row and column of sourceTable. Only the keyword differs.
        if (useTempTable) {
            return String.format("CREATE TEMP TABLE %s AS SELECT * FROM %s",
                    tempTableName, sourceTable);
        }
        return String.format("CREATE TABLE %s AS SELECT * FROM %s",
                tempTableName, sourceTable);
    }

}
