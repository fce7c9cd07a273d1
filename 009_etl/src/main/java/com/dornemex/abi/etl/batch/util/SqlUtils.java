package com.dornemex.abi.etl.batch.util;

import com.dornemex.abi.etl.batch.api.ErrorCode;
import com.dornemex.abi.etl.batch.api.TransformContext;
import com.dornemex.abi.etl.batch.exception.TransformException;
import com.dornemex.abi.etl.batch.runtime.Vertex;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * SQL 工具类
 *
 * <p>提供通用的 SQL 操作辅助方法，包括：
 * <ul>
 *   <li>表行数统计</li>
 *   <li>列名获取</li>
 *   <li>表存在性校验</li>
 *   <li>临时表清理</li>
 *   <li>值格式化</li>
 * </ul>
 *
 */
public class SqlUtils {

    /**
     * 获取表的行数
     *
     * @param connection 数据库连接
     * @param tableName 表名
     * @return 行数
     * @throws SQLException SQL 异常
     */
    public static long getRowCount(Connection connection, String tableName) throws SQLException {
        // The table name goes into the statement text verbatim, so any schema prefix or quoting
        // must already be part of it.
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + tableName)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        // COUNT(*) returns a row even for an empty table, so this line is reached only if the
        // driver yields no row at all.
        return 0;
    }

    /**
     * 获取表的列名列表
     *
     * @param connection 数据库连接
     * @param tableName 表名
     * @return 列名列表
     * @throws SQLException SQL 异常
     */
    public static List<String> getColumnNames(Connection connection, String tableName) throws SQLException {
        List<String> columns = new ArrayList<>();
        try (Statement stmt = connection.createStatement()) {
            // The DESCRIBE output must have a column labelled column_name, or getString throws
            // SQLException. Duplicate names are kept in result order.
            try (ResultSet rs = stmt.executeQuery("DESCRIBE " + tableName)) {
                while (rs.next()) {
                    columns.add(rs.getString("column_name"));
                }
            }
        }
        return columns;
    }

    /**
     * 获取表的所有列名（Set 类型）
     *
     * @param connection 数据库连接
     * @param tableName 表名
     * @return 列名 Set
     * @throws SQLException SQL 异常
     */
    public static Set<String> getTableColumns(Connection connection, String tableName) throws SQLException {
        // LinkedHashSet keeps the DESCRIBE order but drops repeated names, unlike getColumnNames.
        Set<String> columns = new LinkedHashSet<>();
        try (Statement stmt = connection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("DESCRIBE " + tableName)) {
                while (rs.next()) {
                    columns.add(rs.getString("column_name"));
                }
            }
        }
        return columns;
    }

    /**
     * 校验表是否存在
     *
     * @param connection 数据库连接
     * @param tableName 表名
     * @throws TransformException 表不存在时抛出
     */
    public static void validateTableExists(Connection connection, String tableName) throws TransformException {
        // LIMIT 0 checks that the name resolves without reading rows. Any SQLException, not only a
        // missing table, is reported as TABLE_NOT_FOUND with the cause attached.
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " LIMIT 0")) {
            // 表存在，正常返回
        } catch (SQLException e) {
            throw new TransformException(
                    ErrorCode.TABLE_NOT_FOUND,
                    ErrorCode.TABLE_NOT_FOUND.formatMessage(tableName),
                    e
            );
        }
    }

    /**
     * 删除临时表（如果存在）
     *
     * @param connection 数据库连接
     * @param tableName 表名
     */
    public static void dropTableIfExists(Connection connection, String tableName) {
        // A null name or connection is a no-op, so cleanup paths can call this unconditionally.
        if (tableName == null || connection == null) {
            return;
        }
        // Failures are swallowed, so the table may still exist after this returns.
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLException e) {
            // 忽略删除表失败的异常
        }
    }

    /**
     * 格式化值为 SQL 字符串
     *
     * @param value 要格式化的值
     * @return SQL 格式化后的字符串
     */
    public static String formatValue(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof String) {
            // Single quotes are doubled, so it's becomes 'it''s'.
            return "'" + value.toString().replace("'", "''") + "'";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Booleans are emitted unquoted as true or false, so the target SQL must accept boolean
        // literals.
        if (value instanceof Boolean) {
            return value.toString();
        }
        // 其他类型转为字符串
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /**
     * 格式化值列表为 SQL IN 子句
     *
     * @param values 值列表
     * @return SQL IN 子句，如 "1, 2, 3"
     */
    public static String formatInList(List<?> values) {
        StringBuilder sb = new StringBuilder();
        // The values are joined with ", ", so [1, "a", null] gives 1, 'a', NULL. An empty list
        // gives an empty string, and a null list throws NullPointerException.
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(formatValue(values.get(i)));
        }
        return sb.toString();
    }

    /**
     * 从模型拓扑图中查找前驱节点的临时表
     *
     * <p>该方法通过以下步骤工作：
     * <ol>
     *   <li>查找当前 Vertex</li>
     *   <li>查找其前驱 Vertex</li>
     *   <li>从上下文中获取对应的临时表</li>
     * </ol>
     *
     * @param context ETL 执行上下文
     * @param operatorName 当前算子名称（用于生成错误信息）
     * @return 前驱节点的临时表名，当无法从拓扑图查找时返回 null
     * @throws TransformException 当找不到前驱表时抛出
     */
    public static String findInputTableFromGraph(TransformContext context, String operatorName) throws TransformException {
        // Returns null rather than throwing when there is no model or no current vertex, so
        // callers can fall back to another lookup.
        if (context.getModel() == null || context.getCurrentVertexId() == null) {
            return null;
        }

        Vertex currentVertex = context.getModel().findVertex(context.getCurrentVertexId());
        if (currentVertex == null) {
            throw new TransformException(
                    ErrorCode.NO_INPUT_TABLE,
                    ErrorCode.NO_INPUT_TABLE.formatMessage("Current vertex not found in model")
            );
        }

        List<Vertex> predecessors = context.getModel().findPrev(currentVertex);
        // The first predecessor in findPrev order that has a temp table wins, and later
        // predecessors are ignored.
        for (Vertex predecessor : predecessors) {
            String tempTable = context.getTempTable(predecessor.getId());
            if (tempTable != null) {
                return tempTable;
            }
        }

        // Reached when the vertex has no predecessors, or when none of them has registered a temp
        // table.
        throw new TransformException(
                ErrorCode.NO_INPUT_TABLE,
                ErrorCode.NO_INPUT_TABLE.formatMessage("No predecessor temp table found for " + operatorName)
        );
    }

    /**
     * 从上下文中查找临时表
     *
     * @param context ETL 执行上下文
     * @param tablePrefix 表前缀
     * @return 临时表名，未找到时返回 null
     */
    public static String findTempTable(TransformContext context, String tablePrefix) {
        // 优先使用 currentVertexId 对应的临时表
        if (context.getCurrentVertexId() != null) {
            String tempTable = context.getTempTable(context.getCurrentVertexId());
            if (tempTable != null) {
                return tempTable;
            }
        }

        // 备选：遍历所有临时表，找到匹配前缀的
        for (Map.Entry<String, String> entry : context.getAllTempTables().entrySet()) {
            // The first match in the map's iteration order is returned. A null tablePrefix throws
            // once a non-null value is checked.
            if (entry.getValue() != null && entry.getValue().startsWith(tablePrefix)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * 生成唯一的临时表名
     *
     * @param prefix 表名前缀
     * @return 唯一的临时表名
     */
    public static String generateTempTableName(String prefix) {
        // Hyphens become underscores, so the name is the prefix plus 37 characters: "_" and 36
        // UUID characters.
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "_");
    }
}
