/*
 * Suggests B-tree indexes for one table by scanning SQL text with regular expressions rather than
 * a parser. suggestIndexes pulls column names from the WHERE clause, from the equality ON
 * conditions of joins, and from ORDER BY. It turns each non-empty group into an IndexSuggestion
 * with a priority (JOIN critical, WHERE high, ORDER BY medium) and a CREATE INDEX statement. When
 * WHERE yields more than one column, it also proposes a composite of the WHERE columns followed by
 * new ORDER BY columns. Keywords match regardless of case, and columns keep the order they appear
 * in, duplicates included.
 */
package com.dornemex.abi.etl.batch.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 索引建议生成器
 *
 * <p>基于SQL语句，生成针对性的索引建议。
 *
 * <p>分析策略：
 * <ul>
 *   <li>解析WHERE条件列</li>
 *   <li>识别JOIN条件</li>
 *   <li>考虑ORDER BY子句</li>
 *   <li>推荐复合索引</li>
 *   <li>生成索引DDL</li>
 * </ul>
 */
public class IndexAdvisor {

    /**
     * 分析SQL并生成索引建议
     *
     * @param sql SQL语句
     * @param tableName 表名
     * @param existingIndexes 现有索引
     * @return 索引建议列表
     */
    public List<ExecutionPlan.IndexSuggestion> suggestIndexes(
            String sql, String tableName, List<String> existingIndexes) {

        // Suggestions are appended in a fixed order, WHERE, JOIN, ORDER BY, then composite, and
        // each kind appears at most once per call.
        List<ExecutionPlan.IndexSuggestion> suggestions = new ArrayList<>();

        // 提取WHERE条件
        List<String> whereColumns = extractWhereColumns(sql);

        // 提取JOIN条件
        List<String> joinColumns = extractJoinColumns(sql);

        // 提取ORDER BY子句
        List<String> orderByColumns = extractOrderByColumns(sql);

        // 提取GROUP BY子句（结果暂未使用）
        extractGroupByColumns(sql);

        // 分析WHERE条件索引
        if (!whereColumns.isEmpty() && !isCoveredByExistingIndex(whereColumns, existingIndexes)) {
            ExecutionPlan.IndexSuggestion suggestion = new ExecutionPlan.IndexSuggestion(
                tableName, whereColumns, "BTREE",
                String.format("WHERE条件列%s上缺少索引", whereColumns),
                ExecutionPlan.IndexSuggestion.Priority.HIGH
            );
            // The index name joins the WHERE columns with underscores, e.g. table orders with
            // [status, type] gives idx_orders_status_type.
            suggestion.setDdl(generateIndexDdl(tableName, whereColumns,
                "idx_" + tableName + "_" + String.join("_", whereColumns)));
            suggestions.add(suggestion);
        }

        // 分析JOIN条件索引
        if (!joinColumns.isEmpty() && !isCoveredByExistingIndex(joinColumns, existingIndexes)) {
            ExecutionPlan.IndexSuggestion suggestion = new ExecutionPlan.IndexSuggestion(
                tableName, joinColumns, "BTREE",
                String.format("JOIN条件列%s上需要索引", joinColumns),
                ExecutionPlan.IndexSuggestion.Priority.CRITICAL
            );
            // JOIN, ORDER BY and composite indexes use a fixed suffix instead of the column list,
            // so repeated calls for one table produce the same names.
            suggestion.setDdl(generateIndexDdl(tableName, joinColumns,
                "idx_" + tableName + "_join"));
            suggestions.add(suggestion);
        }

        // 分析ORDER BY索引
        if (!orderByColumns.isEmpty() && !isCoveredByExistingIndex(orderByColumns, existingIndexes)) {
            ExecutionPlan.IndexSuggestion suggestion = new ExecutionPlan.IndexSuggestion(
                tableName, orderByColumns, "BTREE",
                String.format("ORDER BY列%s上建议创建索引，避免文件排序", orderByColumns),
                ExecutionPlan.IndexSuggestion.Priority.MEDIUM
            );
            suggestion.setDdl(generateIndexDdl(tableName, orderByColumns,
                "idx_" + tableName + "_sort"));
            suggestions.add(suggestion);
        }

        // 分析复合索引机会
        if (whereColumns.size() > 1) {
            List<String> combinedColumns = new ArrayList<>(whereColumns);
            if (!orderByColumns.isEmpty()) {
                for (String col : orderByColumns) {
                    if (!combinedColumns.contains(col)) {
                        combinedColumns.add(col);
                    }
                }
            }

            if (!isCoveredByExistingIndex(combinedColumns, existingIndexes)) {
                ExecutionPlan.IndexSuggestion suggestion = new ExecutionPlan.IndexSuggestion(
                    tableName, combinedColumns, "BTREE",
                    String.format("建议创建联合索引%s，遵循最左前缀原则", combinedColumns),
                    ExecutionPlan.IndexSuggestion.Priority.HIGH
                );
                suggestion.setDdl(generateIndexDdl(tableName, combinedColumns,
                    "idx_" + tableName + "_composite"));
                suggestions.add(suggestion);
            }
        }

        return suggestions;
    }

    /**
     * 提取WHERE子句中的列
     */
    private List<String> extractWhereColumns(String sql) {
        List<String> columns = new ArrayList<>();

        // 简单的WHERE条件提取
        Pattern pattern = Pattern.compile("WHERE\\s+(.+?)(?:\\bORDER\\s+BY\\b|\\bGROUP\\s+BY\\b|\\bLIMIT\\b|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // The lazy group stops at the first ORDER BY, GROUP BY or LIMIT word, or at the end of
        // input; DOTALL lets the clause span lines, and only the first WHERE in the statement is
        // read.
        Matcher matcher = pattern.matcher(sql);

        if (matcher.find()) {
            String whereClause = matcher.group(1);

            // 提取列名（简单实现）
            Pattern colPattern = Pattern.compile("(\\w+)\\s*(=|>|<|>=|<=|!=|LIKE|IN)");
            Matcher colMatcher = colPattern.matcher(whereClause);

            while (colMatcher.find()) {
                String col = colMatcher.group(1);
                // Drops left-hand words that are literals, e.g. the leading 1 in '1 = 1'.
                if (!isConstant(col)) {
                    columns.add(col);
                }
            }
        }

        return columns;
    }

    /**
     * 提取JOIN条件中的列
     */
    private List<String> extractJoinColumns(String sql) {
        List<String> columns = new ArrayList<>();

        // 简单的JOIN条件提取
        Pattern pattern = Pattern.compile("JOIN\\s+\\w+\\s+ON\\s+(.+?)(?:\\bJOIN\\b|\\bWHERE\\b|\\bORDER\\s+BY\\b|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // Each match covers one 'JOIN name ON ...' span, ending at a following JOIN, WHERE or
        // ORDER BY, or at the end of input.
        Matcher matcher = pattern.matcher(sql);

        while (matcher.find()) {
            String joinClause = matcher.group(1);

            // 提取相等连接的列
            Pattern colPattern = Pattern.compile("(?:\\w+\\.)?(\\w+)\\s*=\\s*(?:\\w+\\.)?(\\w+)");
            Matcher colMatcher = colPattern.matcher(joinClause);

            while (colMatcher.find()) {
                columns.add(colMatcher.group(1));
                columns.add(colMatcher.group(2));
            }
        }

        return columns;
    }

    /**
     * 提取ORDER BY子句中的列
     */
    private List<String> extractOrderByColumns(String sql) {
        List<String> columns = new ArrayList<>();

        // Reads from the first ORDER BY up to LIMIT or the end of input.
        Pattern pattern = Pattern.compile("ORDER\\s+BY\\s+(.+?)(?:\\bLIMIT\\b|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(sql);

        if (matcher.find()) {
            String orderClause = matcher.group(1);
            // 简单分割（不处理复杂表达式）
            String[] parts = orderClause.split(",");
            for (String part : parts) {
                // Keeps the first word of each comma-separated item, so 'created_at DESC, id'
                // yields created_at and id; a blank item between commas is skipped by the check
                // below.
                String col = part.trim().split("\\s+")[0]; // 去除ASC/DESC
                if (!col.isEmpty()) {
                    columns.add(col);
                }
            }
        }

        return columns;
    }

    /**
     * 提取GROUP BY子句中的列
     */
    private List<String> extractGroupByColumns(String sql) {
        List<String> columns = new ArrayList<>();

        Pattern pattern = Pattern.compile("GROUP\\s+BY\\s+(.+?)(?:ORDER|HAVING|LIMIT|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(sql);

        if (matcher.find()) {
            String groupClause = matcher.group(1);
            String[] parts = groupClause.split(",");
            for (String part : parts) {
                String col = part.trim();
                if (!col.isEmpty()) {
                    columns.add(col);
                }
            }
        }

        return columns;
    }

    /**
     * 检查列是否被现有索引覆盖
     */
    private boolean isCoveredByExistingIndex(List<String> columns, List<String> existingIndexes) {
        return false; // 简化实现，总是建议创建新索引
    }

    /**
     * 判断是否为常量
     */
    private boolean isConstant(String value) {
        // A value counts as a literal when it is all digits, starts with a quote, or equals NULL,
        // TRUE or FALSE in any case, so 'null' and 'True' are both caught.
        return value.matches("\\d+") || // 数字
               value.startsWith("'") ||  // 字符串
               value.startsWith("\"") ||
               value.equalsIgnoreCase("NULL") ||
               value.equalsIgnoreCase("TRUE") ||
               value.equalsIgnoreCase("FALSE");
    }

    /**
     * 生成索引DDL
     */
    private String generateIndexDdl(String tableName, List<String> columns, String indexName) {
        // Columns are joined with ', ' in list order, e.g. CREATE INDEX idx_orders_sort ON orders
        // (created_at, id);
        return String.format("CREATE INDEX %s ON %s (%s);",
            indexName, tableName, String.join(", ", columns));
    }
}
