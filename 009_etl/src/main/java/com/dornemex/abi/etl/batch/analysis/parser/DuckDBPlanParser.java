/*
 * Builds an ExecutionPlan for DuckDB by running EXPLAIN on the statement and reading the plan text
 * line by line for operator keywords such as SEQ_SCAN, INDEX_SCAN and HASH_JOIN. parse first
 * collects lowercased table names from FROM and JOIN and uses them to tie scan lines to tables.
 * For SELECT statements it then adds actual time and row figures from EXPLAIN ANALYZE. Finally it
 * counts the rows in each table to warn about large tables under a full scan. Failures from
 * EXPLAIN propagate to the caller, while failures from ANALYZE and from per-table statistics are
 * swallowed.
 */
package com.dornemex.abi.etl.batch.analysis.parser;

import com.dornemex.abi.etl.batch.analysis.ExecutionPlan;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DuckDB执行计划解析器
 *
 * <p>解析DuckDB的EXPLAIN输出，提取执行计划信息。
 */
public class DuckDBPlanParser implements PlanParser {

    /**
     * Group 1 holds a table after FROM and group 2 a table after JOIN; each match sets only one of
     * them.
     */
    private static final Pattern TABLE_PATTERN = Pattern.compile("FROM\\s+(\\w+)|JOIN\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    /**
     * Used on FILTER lines to keep whole 'left operator right' fragments as the node's filter
     * conditions.
     */
    private static final Pattern FILTER_PATTERN = Pattern.compile("([^\\s]+)\\s*(=|>|<|>=|<=|!=|LIKE|IN)\\s*([^\\s,]+)", Pattern.CASE_INSENSITIVE);

    @Override
    public boolean supports(String databaseType) {
        // A null type also selects this parser, so it serves as the fallback when no database type
        // is given.
        return "duckdb".equalsIgnoreCase(databaseType) || databaseType == null;
    }

    @Override
    public String getDatabaseType() {
        return "duckdb";
    }

    @Override
    public ExecutionPlan parse(String sql, Connection connection) throws Exception {
        ExecutionPlan plan = new ExecutionPlan();
        plan.setOriginalSql(sql);
        plan.setDatabaseType(getDatabaseType());

        // 提取表名
        Set<String> tables = extractTables(sql);

        // 执行EXPLAIN
        String explainSql = "EXPLAIN " + sql;
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(explainSql)) {

            StringBuilder planBuilder = new StringBuilder();
            while (rs.next()) {
                // The plan text is taken from the second column of every EXPLAIN row, one line per
                // row.
                planBuilder.append(rs.getString(2)).append("\n");
            }

            String planText = planBuilder.toString();
            parsePlanText(plan, planText, tables);
        }

        // 尝试获取更详细的执行信息（ANALYZE）
        try {
            // EXPLAIN ANALYZE executes the statement itself, so it is only run for SELECT
            // statements. Any SQLException from it is swallowed, and the plan from EXPLAIN is kept.
            if (sql.trim().regionMatches(true, 0, "SELECT", 0, 6)) {
                String analyzeSql = "EXPLAIN ANALYZE " + sql;
                try (Statement stmt = connection.createStatement();
                     ResultSet rs = stmt.executeQuery(analyzeSql)) {

                    StringBuilder analyzeBuilder = new StringBuilder();
                    while (rs.next()) {
                        analyzeBuilder.append(rs.getString(2)).append("\n");
                    }

                    String analyzeText = analyzeBuilder.toString();
                    parseAnalyzeInfo(plan, analyzeText);
                }
            }
        } catch (SQLException e) {
            // ANALYZE可能不支持或失败，不影响基本解析
        }

        // 检查表的行数
        analyzeTableStats(plan, tables, connection);

        return plan;
    }

    /**
     * 解析执行计划文本
     */
    private void parsePlanText(ExecutionPlan plan, String planText, Set<String> tables) {
        List<ExecutionPlan.PlanNode> nodes = new ArrayList<>();
        // Every non-blank line is a candidate node, and the first keyword in the chain below
        // decides its type, so a line naming both SEQ_SCAN and FILTER is classed as a scan.
        String[] lines = planText.split("\n");

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            ExecutionPlan.PlanNode node = new ExecutionPlan.PlanNode();

            // 解析节点类型
            if (line.contains("SEQ_SCAN") || line.contains("FULL_SCAN")) {
                node.setNodeType("FULL_TABLE_SCAN");
                node.setScanType(ExecutionPlan.ScanType.FULL_TABLE_SCAN);
                // Any single scan line marks the whole plan as a full table scan; the warning
                // names the first extracted table the line contains, compared case-sensitively
                // against the lowercased names.
                plan.setFullTableScan(true);

                // 提取表名
                for (String table : tables) {
                    if (line.contains(table)) {
                        node.setTableName(table);
                        plan.addWarning(String.format("表[%s]发生全表扫描", table));
                        break;
                    }
                }
            } else if (line.contains("INDEX_SCAN")) {
                node.setNodeType("INDEX_SCAN");
                node.setScanType(ExecutionPlan.ScanType.INDEX_SCAN);
                plan.setUsesIndex(true);

                // 提取索引名
                Pattern idxPattern = Pattern.compile("INDEX_SCAN\\s+\\w+\\s+AS\\s+(\\w+)");
                // Captures the word after AS, e.g. 'INDEX_SCAN orders AS idx_status' records
                // idx_status on the node and in the plan's used-index list.
                Matcher idxMatcher = idxPattern.matcher(line);
                if (idxMatcher.find()) {
                    node.getIndexes().add(idxMatcher.group(1));
                    plan.getUsedIndexes().add(idxMatcher.group(1));
                }
            } else if (line.contains("FILTER")) {
                node.setNodeType("FILTER");

                // 提取过滤条件
                Matcher filterMatcher = FILTER_PATTERN.matcher(line);
                while (filterMatcher.find()) {
                    node.getFilterConditions().add(filterMatcher.group(0));
                }
            } else if (line.contains("HASH_JOIN")) {
                node.setNodeType("HASH_JOIN");
                node.setScanType(ExecutionPlan.ScanType.HASH_JOIN);
            } else if (line.contains("NESTED_LOOP")) {
                node.setNodeType("NESTED_LOOP_JOIN");
                node.setScanType(ExecutionPlan.ScanType.NESTED_LOOP_JOIN);
            } else if (line.contains("MERGE_JOIN")) {
                node.setNodeType("MERGE_JOIN");
                node.setScanType(ExecutionPlan.ScanType.MERGE_JOIN);
            } else if (line.contains("ORDER_BY")) {
                node.setNodeType("ORDER_BY");
            } else if (line.contains("AGGREGATE")) {
                node.setNodeType("AGGREGATE");
            }

            // 提取行数估计
            Pattern rowPattern = Pattern.compile("(\\d+)\\s+(?:rows|Rows)");
            // Row and cost figures are read from every non-blank line, whether typed or not, and
            // summed into the plan totals, e.g. lines with '120 rows' and '30 rows' give 150.
            Matcher rowMatcher = rowPattern.matcher(line);
            if (rowMatcher.find()) {
                long rows = Long.parseLong(rowMatcher.group(1));
                node.setEstimatedRows(rows);
                plan.setEstimatedRows(plan.getEstimatedRows() + rows);
            }

            // 提取代价
            Pattern costPattern = Pattern.compile("(?:cost|Cost):?\\s*(\\d+(?:\\.\\d+)?)");
            Matcher costMatcher = costPattern.matcher(line);
            if (costMatcher.find()) {
                // The cost is cut to a whole number before summing, so 'cost: 12.7' adds 12.
                long cost = (long) Double.parseDouble(costMatcher.group(1));
                node.setEstimatedCost(cost);
                plan.setEstimatedCost(plan.getEstimatedCost() + cost);
            }

            // Lines with no recognised keyword are left out of the node list, though their rows
            // and cost have already gone into the totals.
            if (node.getNodeType() != null) {
                nodes.add(node);
            }
        }

        // After the nodes are stored, an index scan anywhere wins over full scans; if the plan has
        // neither, its scan type is left unchanged.
        plan.setNodes(nodes);

        // 设置扫描类型
        if (!plan.isUsesIndex() && plan.isFullTableScan()) {
            plan.setScanType(ExecutionPlan.ScanType.FULL_TABLE_SCAN);
        } else if (plan.isUsesIndex()) {
            plan.setScanType(ExecutionPlan.ScanType.INDEX_SCAN);
        }
    }

    /**
     * 解析ANALYZE结果
     */
    private void parseAnalyzeInfo(ExecutionPlan plan, String analyzeText) {
        // 提取实际执行时间
        Pattern timePattern = Pattern.compile("(?:elapsed|time):?\\s*(\\d+(?:\\.\\d+)?)\\s*(ms|s|milliseconds|seconds)?");
        // Only the first 'elapsed' or 'time' figure is used; s or seconds are scaled to
        // milliseconds, so 'time: 1.5 s' gives 1500, while ms or no unit is kept as is and then
        // truncated.
        Matcher timeMatcher = timePattern.matcher(analyzeText);
        if (timeMatcher.find()) {
            double time = Double.parseDouble(timeMatcher.group(1));
            String unit = timeMatcher.group(2);
            if (unit != null && (unit.equals("s") || unit.equals("seconds"))) {
                time *= 1000;
            }
            plan.setActualTimeMs((long) time);
        }

        // 提取实际行数
        Pattern rowPattern = Pattern.compile("(\\d+)\\s+(?:actual rows|Rows)");
        // The first positive actual row count replaces the estimate summed from EXPLAIN; a zero
        // count or no match keeps the estimate.
        Matcher rowMatcher = rowPattern.matcher(analyzeText);
        if (rowMatcher.find()) {
            long rows = Long.parseLong(rowMatcher.group(1));
            if (rows > 0) {
                plan.setEstimatedRows(rows);
            }
        }
    }

    /**
     * 分析表统计信息
     */
    private void analyzeTableStats(ExecutionPlan plan, Set<String> tables, Connection connection) {
        // Each table is handled in its own try, so a failed COUNT or metadata call for one table
        // does not stop the others.
        for (String table : tables) {
            try {
                // 获取表行数
                String countSql = "SELECT COUNT(*) FROM " + table;
                try (Statement stmt = connection.createStatement();
                     ResultSet rs = stmt.executeQuery(countSql)) {
                    if (rs.next()) {
                        long rowCount = rs.getLong(1);

                        // 如果是大表且发生全表扫描，发出警告
                        if (rowCount > 100000 && plan.isFullTableScan()) {
                            if (plan.getOriginalSql().toLowerCase().contains(table.toLowerCase())) {
                                plan.addWarning(String.format("大表[%s](%d行)发生全表扫描，性能影响严重", table, rowCount));
                            }
                        }
                    }
                }

                // 遍历表索引信息（结果暂未使用）
                DatabaseMetaData metaData = connection.getMetaData();
                try (ResultSet indexRs = metaData.getIndexInfo(null, null, table, false, false)) {
                    while (indexRs.next()) {
                        indexRs.getString("INDEX_NAME");
                        indexRs.getString("COLUMN_NAME");
                    }
                }
            } catch (SQLException e) {
                // 忽略统计信息获取失败，不影响主要分析
            }
        }
    }

    @Override
    public Set<String> extractTables(String sql) {
        // Names are lowercased into a set, so 'Orders' and 'orders' count once.
        Set<String> tables = new HashSet<>();
        Matcher matcher = TABLE_PATTERN.matcher(sql);

        while (matcher.find()) {
            String table = matcher.group(1);
            if (table == null) {
                table = matcher.group(2);
            }
            if (table != null) {
                tables.add(table.toLowerCase());
            }
        }

        if (tables.isEmpty()) {
            // 尝试匹配CREATE TABLE AS SELECT
            Pattern createPattern = Pattern.compile("CREATE\\s+TABLE\\s+\\w+\\s+AS\\s+SELECT.*FROM\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
            Matcher createMatcher = createPattern.matcher(sql);
            if (createMatcher.find()) {
                tables.add(createMatcher.group(1).toLowerCase());
            }
        }

        return tables;
    }
}
