/*
 * Checks a job graph before it runs. For each vertex that reads a source table, it builds a query,
 * asks a database-specific PlanParser for its plan, adds IndexAdvisor suggestions, and folds the
 * plan, totals, warnings and critical issues into one AnalysisReport. Parsers are kept in a map
 * keyed by database type, and the type is chosen from the connection's JDBC URL. Only the DuckDB
 * parser is registered at construction; others come through registerParser. makeDecision then
 * turns a finished report into an ExecutionDecision according to the configured analysis level,
 * read from the config on each call.
 */
package com.dornemex.abi.etl.batch.analysis;

import com.dornemex.abi.etl.batch.analysis.parser.DuckDBPlanParser;
import com.dornemex.abi.etl.batch.analysis.parser.PlanParser;
import com.dornemex.abi.etl.batch.runtime.GraphRuntimeModel;
import com.dornemex.abi.etl.batch.runtime.SourceVertex;
import com.dornemex.abi.etl.batch.runtime.Vertex;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 执行计划分析器
 * 在ETL任务执行前分析关键算子的执行计划
 */
public class ExecutionPlanAnalyzer {

    private final ExecutionPlanConfig config;
    private final Map<String, PlanParser> parsers;
    private final IndexAdvisor indexAdvisor;

    public ExecutionPlanAnalyzer(ExecutionPlanConfig config) {
        this.config = config;
        this.parsers = new HashMap<>();
        this.indexAdvisor = new IndexAdvisor();
        // Registration happens in the constructor, so every analyzer can look up the DuckDB parser
        // from the start.
        registerDefaultParsers();
    }

    /**
     * 注册默认的解析器
     */
    private void registerDefaultParsers() {
        // DuckDB解析器
        DuckDBPlanParser duckdbParser = new DuckDBPlanParser();
        parsers.put(duckdbParser.getDatabaseType(), duckdbParser);
    }

    /**
     * 注册自定义解析器
     */
    public void registerParser(PlanParser parser) {
        // The key is whatever getDatabaseType returns. analyze finds a parser only if that string
        // equals what determineDatabaseType yields, such as duckdb or mysql. Registering a second
        // parser under the same key replaces the first.
        parsers.put(parser.getDatabaseType(), parser);
    }

    /**
     * 分析ETL任务的执行计划
     *
     * @param model ETL任务模型
     * @param connection 数据库连接
     * @return 分析报告
     */
    public AnalysisReport analyze(GraphRuntimeModel model, Connection connection) {
        // Disabled analysis yields null rather than an empty report, and makeDecision treats null
        // as permission to run.
        if (!config.isEnabled()) {
            return null;
        }

        long startTime = System.currentTimeMillis();
        // The id is the prefix plus the first eight characters of a random UUID, e.g.
        // analysis_3f2a9c1b.
        String executionId = "analysis_" + UUID.randomUUID().toString().substring(0, 8);

        AnalysisReport report = new AnalysisReport();
        report.setExecutionId(executionId);

        try {
            // 确定数据库类型
            String databaseType = determineDatabaseType(connection);
            PlanParser parser = parsers.get(databaseType);

            // With no parser for the detected type, the report carries only this summary and
            // returns before timing is recorded. analysisTimeMs therefore stays 0 and no stages
            // are listed.
            if (parser == null) {
                report.setSummary("无法分析：不支持的数据库类型 " + databaseType);
                return report;
            }

            // 分析每个顶点（算子）
            for (Vertex vertex : model.getVertexes()) {
                try {
                    // A failure on one vertex becomes a warning and the loop goes on. That warning
                    // alone is enough for makeDecision to return WARN at the WARNING and STRICT
                    // levels.
                    analyzeVertex(vertex, parser, connection, report);
                } catch (Exception e) {
                    report.addWarning(String.format("无法分析顶点[%s]: %s", vertex.getId(), e.getMessage()));
                }
            }

            // 总结报告
            summarizeReport(report);

        } catch (Exception e) {
            // An error outside the per-vertex loop, such as reading the connection metadata, skips
            // summarizeReport. The summary then stays null and toTextReport leaves that section
            // out.
            report.addWarning("分析过程发生错误: " + e.getMessage());
        }

        long analysisTime = System.currentTimeMillis() - startTime;
        report.setAnalysisTimeMs(analysisTime);

        return report;
    }

    /**
     * 分析单个顶点
     */
    private void analyzeVertex(Vertex vertex, PlanParser parser, Connection connection, AnalysisReport report) throws Exception {
        // 获取顶点相关的SQL
        String sql = extractSqlFromVertex(vertex);

        // Every vertex that is not a SourceVertex has no SQL here and contributes nothing to the
        // report.
        if (sql == null || sql.isEmpty()) {
            return;
        }

        // 提取表名
        Set<String> tables = parser.extractTables(sql);

        // 检查是否在忽略列表中
        if (shouldIgnoreAnalysis(tables)) {
            // One ignored table drops the whole stage, including its plan, totals and suggestions,
            // not just that table.
            return;
        }

        // 获取执行计划
        ExecutionPlan plan = parser.parse(sql, connection);

        // 生成索引建议
        for (String table : tables) {
            if (!config.isTableIgnored(table)) {
                List<ExecutionPlan.IndexSuggestion> suggestions = indexAdvisor.suggestIndexes(
                    sql, table, new ArrayList<>());
                // Advisor suggestions are attached to the plan. The report receives them later
                // through the plan's suggestion list rather than directly.
                suggestions.forEach(plan::addIndexSuggestion);
            }
        }

        // 添加到报告
        AnalysisReport.StageAnalysis stageAnalysis = new AnalysisReport.StageAnalysis();
        stageAnalysis.setStageName(vertex.getId());
        stageAnalysis.setOperatorType(vertex.getType().name());
        stageAnalysis.setSql(sql);
        stageAnalysis.setPlan(plan);

        // 生成阶段建议
        if (!plan.isUsesIndex() && plan.isFullTableScan()) {
            stageAnalysis.addSuggestion("考虑添加索引以避免全表扫描");
        }
        // The comparison is strict: with a threshold of 1000000, an estimate of exactly 1000000
        // rows adds no advice, while 1000001 does.
        if (plan.getEstimatedRows() > config.getBigTableThreshold()) {
            stageAnalysis.addSuggestion(String.format("大数据量(%d行)，确保有合适的索引", plan.getEstimatedRows()));
        }

        report.addStageAnalysis(stageAnalysis);

        // 累加统计信息
        report.setTotalEstimatedRows(report.getTotalEstimatedRows() + plan.getEstimatedRows());
        report.setTotalEstimatedCost(report.getTotalEstimatedCost() + plan.getEstimatedCost());

        // 添加到报告的问题列表
        if (plan.hasCriticalIssues()) {
            for (String warning : plan.getWarnings()) {
                report.addCriticalIssue(String.format("[%s] %s", vertex.getId(), warning));
            }
        } else {
            for (String warning : plan.getWarnings()) {
                report.addWarning(String.format("[%s] %s", vertex.getId(), warning));
            }
        }

        // 添加索引建议
        for (ExecutionPlan.IndexSuggestion suggestion : plan.getIndexSuggestions()) {
            report.addIndexSuggestion(suggestion);
        }
    }

    /**
     * 从顶点提取SQL
     */
    private String extractSqlFromVertex(Vertex vertex) {
        // 源表顶点分析对源表的读取；其余顶点的输入表在执行时才生成，不做分析
        if (vertex instanceof SourceVertex) {
            // The query reads every row and column of the source table exactly as getTableName
            // names it, so the plan describes a full read of that source.
            return "SELECT * FROM " + ((SourceVertex) vertex).getTableName();
        }

        return null;
    }

    /**
     * 判断是否应忽略分析
     */
    private boolean shouldIgnoreAnalysis(Set<String> tables) {
        for (String table : tables) {
            if (config.isTableIgnored(table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 总结报告
     */
    private void summarizeReport(AnalysisReport report) {
        StringBuilder summary = new StringBuilder();

        // 判断整体风险
        if (report.isHasCriticalIssues()) {
            summary.append(String.format("发现%d个严重问题，建议优化后再执行\n",
                report.getCriticalIssues().size()));
        } else if (!report.getWarnings().isEmpty()) {
            summary.append(String.format("发现%d个警告，不影响执行但建议关注\n",
                report.getWarnings().size()));
        } else {
            summary.append("执行计划检查通过，未发现明显问题\n");
        }

        // 添加索引建议数量
        if (!report.getIndexSuggestions().isEmpty()) {
            summary.append(String.format("提供%d条索引优化建议\n",
                report.getIndexSuggestions().size()));
        }

        report.setSummary(summary.toString());
    }

    /**
     * 决策：是否允许执行
     */
    public ExecutionDecision makeDecision(AnalysisReport report) {
        // A null report, which analyze returns when analysis is disabled, always means ALLOW.
        if (report == null) {
            return new ExecutionDecision(ExecutionDecision.Action.ALLOW, "执行计划分析未启用");
        }

        ExecutionDecision decision = new ExecutionDecision();
        // Warnings, index suggestions and the force flag go onto the decision at every level.
        // Risks are set only where critical issues drive the outcome.
        decision.setWarnings(report.getWarnings());
        decision.setIndexSuggestions(report.getIndexSuggestions());
        decision.setCanForce(config.isAllowForceExecution());

        // 根据级别决定
        ExecutionPlanConfig.AnalysisLevel level = config.getLevel();

        // Only STRICT can reject. WARNING at most warns, and INFO allows even when critical issues
        // exist.
        switch (level) {
            case INFO:
                // 只记录，不拦截
                decision.setAction(ExecutionDecision.Action.ALLOW);
                decision.setReason("INFO级别：仅记录信息");
                break;

            case WARNING:
                // 只警告，不阻止
                if (report.isHasCriticalIssues()) {
                    decision.setAction(ExecutionDecision.Action.WARN);
                    decision.setReason("发现严重问题，建议优化");
                    decision.setRisks(report.getCriticalIssues());
                } else if (!report.getWarnings().isEmpty()) {
                    decision.setAction(ExecutionDecision.Action.WARN);
                    decision.setReason("发现警告");
                } else {
                    decision.setAction(ExecutionDecision.Action.ALLOW);
                    decision.setReason("未发现问题");
                }
                break;

            case STRICT:
                // 发现严重问题直接拒绝
                if (report.isHasCriticalIssues()) {
                    decision.setAction(ExecutionDecision.Action.REJECT);
                    decision.setReason("严格模式：发现严重性能问题");
                    decision.setRisks(report.getCriticalIssues());
                } else if (!report.getWarnings().isEmpty()) {
                    decision.setAction(ExecutionDecision.Action.WARN);
                    decision.setReason("发现警告");
                } else {
                    decision.setAction(ExecutionDecision.Action.ALLOW);
                    decision.setReason("检查通过");
                }
                break;
        }

        return decision;
    }

    /**
     * 确定数据库类型
     */
    private String determineDatabaseType(Connection connection) throws Exception {
        // 尝试从连接URL判断
        DatabaseMetaData metaData = connection.getMetaData();
        String url = metaData.getURL();

        if (url != null) {
            // Matching is a case-insensitive substring test tried in this order, so a URL
            // containing both duckdb and mysql counts as duckdb. A null or unmatched URL falls
            // back to duckdb.
            if (url.toLowerCase().contains("duckdb")) {
                return "duckdb";
            } else if (url.toLowerCase().contains("mysql")) {
                return "mysql";
            } else if (url.toLowerCase().contains("postgresql")) {
                return "postgresql";
            } else if (url.toLowerCase().contains("oracle")) {
                return "oracle";
            }
        }

        // 默认使用DuckDB
        return "duckdb";
    }
}
