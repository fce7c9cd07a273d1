/*
 * Holds the outcome of checking a job graph's execution plans before it runs. It keeps one
 * StageAnalysis per analysed stage, report-wide lists of critical issues, warnings and index
 * suggestions, and running totals of estimated rows and cost. A producer fills it through the add
 * and set methods while walking the stages, then sets a summary. toTextReport renders the result
 * for people, and toString gives a one-line count. The getters hand out the live lists, so a
 * caller that adds to a returned list changes the report itself.
 */
package com.dornemex.abi.etl.batch.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 分析报告
 * 包含图中所有阶段的执行计划分析结果
 */
public class AnalysisReport {

    /** 执行ID */
    private String executionId;

    /** 分析耗时（毫秒） */
    private long analysisTimeMs;

    /** 各阶段的分析结果 */
    private List<StageAnalysis> stageAnalyses = new ArrayList<>();

    /** 严重问题列表 */
    private List<String> criticalIssues = new ArrayList<>();

    /** 警告列表 */
    private List<String> warnings = new ArrayList<>();

    /** 索引建议列表 */
    private List<ExecutionPlan.IndexSuggestion> indexSuggestions = new ArrayList<>();

    /** 总预估行数 */
    private long totalEstimatedRows;

    /** 总预估成本 */
    private long totalEstimatedCost;

    /** 综合评估 */
    private String summary;

    /** 是否存在严重问题 */
    private boolean hasCriticalIssues;

    /**
     * 单阶段分析结果
     */
    public static class StageAnalysis {

        /** 阶段名称 */
        private String stageName;

        /** 算子类型 */
        private String operatorType;

        /** 阶段SQL */
        private String sql;

        /** 执行计划 */
        private ExecutionPlan plan;

        /** 阶段建议 */
        private List<String> suggestions = new ArrayList<>();

        public String getStageName() {
            return stageName;
        }

        public void setStageName(String stageName) {
            this.stageName = stageName;
        }

        public String getOperatorType() {
            return operatorType;
        }

        public void setOperatorType(String operatorType) {
            this.operatorType = operatorType;
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public ExecutionPlan getPlan() {
            return plan;
        }

        public void setPlan(ExecutionPlan plan) {
            this.plan = plan;
        }

        public List<String> getSuggestions() {
            return suggestions;
        }

        public void setSuggestions(List<String> suggestions) {
            this.suggestions = suggestions;
        }

        /**
         * Appends to whatever list the stage holds at that moment, so after setSuggestions it
         * writes into the list the caller passed in.
         */
        public void addSuggestion(String suggestion) {
            this.suggestions.add(suggestion);
        }
    }

    // ==================== Getter/Setter ====================

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public long getAnalysisTimeMs() {
        return analysisTimeMs;
    }

    public void setAnalysisTimeMs(long analysisTimeMs) {
        this.analysisTimeMs = analysisTimeMs;
    }

    public List<StageAnalysis> getStageAnalyses() {
        return stageAnalyses;
    }

    public void setStageAnalyses(List<StageAnalysis> stageAnalyses) {
        this.stageAnalyses = stageAnalyses;
    }

    /**
     * The stage count printed by both toTextReport and toString is the size of this list, so only
     * stages added here or through setStageAnalyses are counted.
     */
    public void addStageAnalysis(StageAnalysis stageAnalysis) {
        this.stageAnalyses.add(stageAnalysis);
    }

    public List<String> getCriticalIssues() {
        return criticalIssues;
    }

    public void setCriticalIssues(List<String> criticalIssues) {
        this.criticalIssues = criticalIssues;
    }

    public void addCriticalIssue(String issue) {
        this.criticalIssues.add(issue);
        // The flag is raised here and by setHasCriticalIssues only. setCriticalIssues replaces the
        // list without touching the flag, so a report filled that way must also set the flag for
        // readers of isHasCriticalIssues.
        this.hasCriticalIssues = true;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    public void addWarning(String warning) {
        this.warnings.add(warning);
    }

    public List<ExecutionPlan.IndexSuggestion> getIndexSuggestions() {
        return indexSuggestions;
    }

    public void setIndexSuggestions(List<ExecutionPlan.IndexSuggestion> indexSuggestions) {
        this.indexSuggestions = indexSuggestions;
    }

    public void addIndexSuggestion(ExecutionPlan.IndexSuggestion suggestion) {
        this.indexSuggestions.add(suggestion);
    }

    public long getTotalEstimatedRows() {
        return totalEstimatedRows;
    }

    /**
     * Totals are plain long sums kept by the caller; the report never recomputes them from
     * stageAnalyses.
     */
    public void setTotalEstimatedRows(long totalEstimatedRows) {
        this.totalEstimatedRows = totalEstimatedRows;
    }

    public long getTotalEstimatedCost() {
        return totalEstimatedCost;
    }

    public void setTotalEstimatedCost(long totalEstimatedCost) {
        this.totalEstimatedCost = totalEstimatedCost;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * This flag, not the size of the criticalIssues list, is what summarizeReport, makeDecision
     * and forceExecute read to judge severity.
     */
    public boolean isHasCriticalIssues() {
        return hasCriticalIssues;
    }

    public void setHasCriticalIssues(boolean hasCriticalIssues) {
        this.hasCriticalIssues = hasCriticalIssues;
    }

    /**
     * 生成文本报告
     */
    public String toTextReport() {
        // A fixed header comes first, then each section only when it has content, so a report with
        // no issues, warnings, suggestions or summary prints just the header block and the closing
        // rule.
        StringBuilder sb = new StringBuilder();
        sb.append("========================================\n");
        sb.append("     执行计划分析报告\n");
        sb.append("========================================\n");
        sb.append(String.format("执行ID: %s\n", executionId));
        sb.append(String.format("分析时间: %d ms\n", analysisTimeMs));
        sb.append(String.format("总阶段数: %d\n", stageAnalyses.size()));
        sb.append(String.format("预估总行数: %d\n", totalEstimatedRows));
        sb.append(String.format("预估总成本: %d\n\n", totalEstimatedCost));

        // 严重问题
        if (!criticalIssues.isEmpty()) {
            sb.append("【严重问题】⚠️\n");
            for (int i = 0; i < criticalIssues.size(); i++) {
                // Numbering is 1-based, so two issues print as "1. …" and "2. …"; the warnings
                // section numbers the same way.
                sb.append(String.format("%d. %s\n", i + 1, criticalIssues.get(i)));
            }
            sb.append("\n");
        }

        // 警告
        if (!warnings.isEmpty()) {
            sb.append("【警告】⚠️\n");
            for (int i = 0; i < warnings.size(); i++) {
                sb.append(String.format("%d. %s\n", i + 1, warnings.get(i)));
            }
            sb.append("\n");
        }

        // 索引建议
        if (!indexSuggestions.isEmpty()) {
            sb.append("【索引建议】💡\n");
            for (ExecutionPlan.IndexSuggestion suggestion : indexSuggestions) {
                // Each suggestion prints as "- [priority] reason", e.g. "- [HIGH] …". A second,
                // indented SQL line follows only when DDL text is present.
                sb.append(String.format("- [%s] %s\n", suggestion.getPriority(), suggestion.getReason()));
                if (suggestion.getDdl() != null) {
                    sb.append(String.format("  SQL: %s\n", suggestion.getDdl()));
                }
            }
            sb.append("\n");
        }

        // 综合评估
        if (summary != null) {
            sb.append("【决策】\n");
            // The summary is printed verbatim. The analyzer's summary already ends in a newline,
            // so this extra newline leaves a blank line before the closing rule.
            sb.append(summary);
            sb.append("\n");
        }

        sb.append("========================================\n");

        return sb.toString();
    }

    @Override
    public String toString() {
        // Counts only, for logs. For example, 3 stages, 1 critical issue, no warnings and 2
        // suggestions give AnalysisReport{stages=3, critical=1, warnings=0, suggestions=2}.
        return String.format("AnalysisReport{stages=%d, critical=%d, warnings=%d, suggestions=%d}",
            stageAnalyses.size(), criticalIssues.size(), warnings.size(), indexSuggestions.size());
    }
}
