/*
 * Mutable model of a parsed query plan: the overall scan type, index usage, row and cost
 * estimates, the plan nodes, warnings and index suggestions. Parsed values are pushed in through
 * setters and add methods. The list getters return the live final lists, so callers can append to
 * them directly. hasCriticalIssues scans the suggestions for CRITICAL priority, and toString
 * summarises the plan with its node count.
 */
package com.dornemex.abi.etl.batch.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行计划
 *
 * <p>由 PlanParser 从 EXPLAIN 输出解析得到：扫描方式、索引使用、预估行数与代价、
 * 计划节点、警告以及索引建议。
 */
public class ExecutionPlan {

    /** 原始SQL */
    private String originalSql;

    /** 数据库类型 */
    private String databaseType;

    /** 是否发生全表扫描 */
    private boolean fullTableScan;

    /** 是否使用索引 */
    private boolean usesIndex;

    /** 使用到的索引 */
    private final List<String> usedIndexes = new ArrayList<>();

    /** 整体扫描方式 */
    private ScanType scanType;

    /** 预估行数 */
    private long estimatedRows;

    /** 预估代价 */
    private long estimatedCost;

    /** 实际执行时间（EXPLAIN ANALYZE） */
    private long actualTimeMs;

    /** 计划节点 */
    private List<PlanNode> nodes = new ArrayList<>();

    /** 警告 */
    private final List<String> warnings = new ArrayList<>();

    /** 索引建议 */
    private final List<IndexSuggestion> indexSuggestions = new ArrayList<>();

    public String getOriginalSql() {
        return originalSql;
    }

    public void setOriginalSql(String originalSql) {
        this.originalSql = originalSql;
    }

    /**
     * databaseType has no getter; it is read back only through toString, as are scanType and
     * actualTimeMs.
     */
    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public boolean isFullTableScan() {
        return fullTableScan;
    }

    public void setFullTableScan(boolean fullTableScan) {
        this.fullTableScan = fullTableScan;
    }

    public boolean isUsesIndex() {
        return usesIndex;
    }

    public void setUsesIndex(boolean usesIndex) {
        this.usesIndex = usesIndex;
    }

    /**
     * Returns the live list; since the field is final and has no setter, appending through this
     * getter is the only way to record used indexes.
     */
    public List<String> getUsedIndexes() {
        return usedIndexes;
    }

    public void setScanType(ScanType scanType) {
        this.scanType = scanType;
    }

    public long getEstimatedRows() {
        return estimatedRows;
    }

    public void setEstimatedRows(long estimatedRows) {
        this.estimatedRows = estimatedRows;
    }

    public long getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(long estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

    public void setActualTimeMs(long actualTimeMs) {
        this.actualTimeMs = actualTimeMs;
    }

    /**
     * Replaces the node list outright; it must not be null, because toString calls nodes.size().
     */
    public void setNodes(List<PlanNode> nodes) {
        this.nodes = nodes;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * Appends without any check for duplicates, so the same warning added twice appears twice.
     */
    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public List<IndexSuggestion> getIndexSuggestions() {
        return indexSuggestions;
    }

    public void addIndexSuggestion(IndexSuggestion suggestion) {
        indexSuggestions.add(suggestion);
    }

    /**
     * 是否存在严重问题：存在 CRITICAL 级别的索引建议（如 JOIN 条件列缺少索引）
     */
    public boolean hasCriticalIssues() {
        // Returns on the first CRITICAL suggestion; an empty list gives false, and HIGH or MEDIUM
        // suggestions alone never make it true.
        for (IndexSuggestion suggestion : indexSuggestions) {
            if (suggestion.getPriority() == IndexSuggestion.Priority.CRITICAL) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Unset numeric fields print as 0 and unset databaseType or scanType print as null.
        return String.format("ExecutionPlan{db=%s, scanType=%s, fullTableScan=%s, usesIndex=%s, rows=%d, cost=%d, timeMs=%d, nodes=%d}",
            databaseType, scanType, fullTableScan, usesIndex, estimatedRows, estimatedCost, actualTimeMs, nodes.size());
    }

    /**
     * 扫描方式
     */
    public enum ScanType {
        /**
         * Used both for the plan as a whole and for each PlanNode.
         */
        FULL_TABLE_SCAN,
        INDEX_SCAN,
        HASH_JOIN,
        NESTED_LOOP_JOIN,
        MERGE_JOIN
    }

    /**
     * 计划节点
     */
    public static class PlanNode {
        private String nodeType;
        private ScanType scanType;
        private String tableName;
        /**
         * Final and without setters, so indexes and filter conditions are added through their
         * getters.
         */
        private final List<String> indexes = new ArrayList<>();
        private final List<String> filterConditions = new ArrayList<>();
        private long estimatedRows;
        private long estimatedCost;

        public String getNodeType() {
            return nodeType;
        }

        public void setNodeType(String nodeType) {
            this.nodeType = nodeType;
        }

        public void setScanType(ScanType scanType) {
            this.scanType = scanType;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public List<String> getIndexes() {
            return indexes;
        }

        public List<String> getFilterConditions() {
            return filterConditions;
        }

        public void setEstimatedRows(long estimatedRows) {
            this.estimatedRows = estimatedRows;
        }

        public void setEstimatedCost(long estimatedCost) {
            this.estimatedCost = estimatedCost;
        }

        @Override
        public String toString() {
            // Indexes and filter conditions are not included in this summary.
            return String.format("PlanNode{type=%s, scanType=%s, table=%s, rows=%d, cost=%d}",
                nodeType, scanType, tableName, estimatedRows, estimatedCost);
        }
    }

    /**
     * 索引建议
     */
    public static class IndexSuggestion {
        /**
         * Every field except ddl is fixed at construction; ddl stays null until setDdl is called.
         */
        private final String tableName;
        private final List<String> columns;
        private final String indexType;
        private final String reason;
        private final Priority priority;
        private String ddl;

        public IndexSuggestion(String tableName, List<String> columns, String indexType,
                               String reason, Priority priority) {
            this.tableName = tableName;
            // Stored as passed, not copied, so later changes to the caller's list show up here.
            this.columns = columns;
            this.indexType = indexType;
            this.reason = reason;
            this.priority = priority;
        }

        public String getReason() {
            return reason;
        }

        public Priority getPriority() {
            return priority;
        }

        public String getDdl() {
            return ddl;
        }

        public void setDdl(String ddl) {
            this.ddl = ddl;
        }

        @Override
        public String toString() {
            // Reason and ddl are not included in this summary.
            return String.format("IndexSuggestion{table=%s, columns=%s, type=%s, priority=%s}",
                tableName, columns, indexType, priority);
        }

        /**
         * 建议优先级
         */
        public enum Priority {
            /**
             * Only CRITICAL is checked by hasCriticalIssues; HIGH and MEDIUM are recorded but not
             * acted on in this class.
             */
            CRITICAL,
            HIGH,
            MEDIUM
        }
    }
}
