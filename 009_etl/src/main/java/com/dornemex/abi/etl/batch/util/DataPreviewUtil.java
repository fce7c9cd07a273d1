/*
 * Reads a small sample of a database table for display and packs it into a PreviewResult. Column
 * names come from DESCRIBE, the total from COUNT(*), and the rows from a SELECT limited to a fixed
 * count. previewVertexData finds the table through the temp table a TransformContext holds for a
 * vertex id, and getTableInfo returns the same metadata without rows.
 */
package com.dornemex.abi.etl.batch.util;

import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.api.TransformResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataPreviewUtil {

    private static final int DEFAULT_PREVIEW_ROWS = 100;

    private DataPreviewUtil() {}

    /**
     * Holds one preview, keeping the lists passed in and exposing them only through getters.
     */
    public static class PreviewResult {
        private final List<List<Object>> data;
        private final List<String> columns;
        private final long totalRows;
        /**
         * previewRows is the requested limit, not the number of rows read: limit 100 on a 30-row
         * table gives 100 here and 30 entries in data.
         */
        private final int previewRows;
        private final String tableName;

        public PreviewResult(List<List<Object>> data, List<String> columns, long totalRows, int previewRows, String tableName) {
            this.data = data;
            this.columns = columns;
            this.totalRows = totalRows;
            this.previewRows = previewRows;
            this.tableName = tableName;
        }

        public List<List<Object>> getData() { return data; }
        public List<String> getColumns() { return columns; }
        public long getTotalRows() { return totalRows; }
        public int getPreviewRows() { return previewRows; }
        public String getTableName() { return tableName; }
    }

    public static PreviewResult previewTableData(Connection conn, String tableName) throws SQLException {
        return previewTableData(conn, tableName, DEFAULT_PREVIEW_ROWS);
    }

    /**
     * Runs three queries in order: DESCRIBE, then COUNT(*), then the SELECT. The column list must
     * come first because the SELECT names those columns and each row is read back by position in
     * the same order. The table name is spliced into the SQL unquoted.
     */
    public static PreviewResult previewTableData(Connection conn, String tableName, int limit) throws SQLException {
        List<String> columns = getColumnNames(conn, tableName);
        long totalRows = getRowCount(conn, tableName);
        List<List<Object>> data = new ArrayList<>();
        String sql = buildPreviewSql(tableName, columns, limit);
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC result columns are numbered from 1.
                for (int i = 0; i < columns.size(); i++) {
                    row.add(rs.getObject(i + 1));
                }
                data.add(row);
            }
        }
        return new PreviewResult(data, columns, totalRows, limit, tableName);
    }

    /**
     * Throws SQLException when the context has no temp table for the vertex. Otherwise it previews
     * that table with the default limit on the context's connection.
     */
    public static PreviewResult previewVertexData(TransformContext context, String vertexId) throws SQLException {
        TransformResult result = context.getTempTable(vertexId) != null ? null : getLastResult(context);
        String tableName = context.getTempTable(vertexId);
        if (tableName == null) {
            throw new SQLException("No table found for vertex: " + vertexId);
        }
        return previewTableData(context.getConnection(), tableName);
    }

    private static TransformResult getLastResult(TransformContext context) {
        return null;
    }

    /**
     * For table t, columns id and name and limit 5 this gives SELECT "id", "name" FROM t LIMIT 5.
     */
    public static String buildPreviewSql(String tableName, List<String> columns, int limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append("\"").append(columns.get(i)).append("\"");
        }
        sb.append(" FROM ").append(tableName);
        sb.append(" LIMIT ").append(limit);
        return sb.toString();
    }

    /**
     * Reads the column_name column of each DESCRIBE row, so the result follows the order in which
     * the database lists the columns.
     */
    public static List<String> getColumnNames(Connection conn, String tableName) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("DESCRIBE " + tableName)) {
            while (rs.next()) {
                columns.add(rs.getString("column_name"));
            }
        }
        return columns;
    }

    public static long getRowCount(Connection conn, String tableName) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) AS cnt FROM " + tableName)) {
            // A count query that returns no row yields 0.
            if (rs.next()) {
                return rs.getLong("cnt");
            }
        }
        return 0;
    }

    public static Map<String, Object> getTableInfo(Connection conn, String tableName) throws SQLException {
        // LinkedHashMap keeps the keys in the order tableName, columns, rowCount.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("tableName", tableName);
        info.put("columns", getColumnNames(conn, tableName));
        info.put("rowCount", getRowCount(conn, tableName));
        return info;
    }
}
