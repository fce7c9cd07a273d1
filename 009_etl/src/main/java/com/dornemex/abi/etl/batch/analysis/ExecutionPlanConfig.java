/*
 * Holds the switches and thresholds for execution-plan analysis as a mutable bean. The default
 * constructor leaves analysis off, and a second constructor sets only the enabled flag. Besides
 * plain getters and setters, its one piece of logic decides whether a table is skipped: by an
 * exact name, by a '*' wildcard pattern from the ignored set, or, unless temp-table analysis is
 * on, by a name shaped like a temporary table. The ignored set is copied both when it is set and
 * when it is read, so callers change it only through setIgnoredTables or addIgnoredTable.
 */
package com.dornemex.abi.etl.batch.analysis;

import java.util.HashSet;
import java.util.Set;

/**
 * 执行计划分析配置
 *
 * <p>控制执行计划分析的行为和规则。
 */
public class ExecutionPlanConfig {

    /**
     * 分析级别
     */
    public enum AnalysisLevel {
        /**
         * 仅记录信息，不阻断执行
         */
        INFO,

        /**
         * 记录警告，可选择阻断
         */
        WARNING,

        /**
         * 严格模式，发现问题阻断执行
         */
        STRICT
    }

    /**
     * 分析决策
     */
    public enum DecisionAction {
        /**
         * 允许执行
         */
        ALLOW,

        /**
         * 警告但允许
         */
        WARN,

        /**
         * 拒绝执行
         */
        REJECT,

        /**
         * 强制执行（跳过分析）
         */
        FORCE
    }

    // 基础配置
    private boolean enabled = false;
    private AnalysisLevel level = AnalysisLevel.WARNING;

    // 规则开关
    private boolean allowForceExecution = true;
    /**
     * Holds exact table names and '*' wildcard patterns in the same set; isTableIgnored tries both
     * readings for every entry.
     */
    private Set<String> ignoredTables = new HashSet<>();
    private long bigTableThreshold = 1_000_000L; // 默认100万行
    private double minIndexUsageRatio = 0.8;

    // 任务级配置
    private boolean generateIndexDdl = true;
    private long maxExecutionTimeThreshold = 30000L; // 30秒
    /**
     * When false, isTableIgnored also skips names shaped like temporary tables; see isTempTable
     * for the rule.
     */
    private boolean analyzeTempTables = false;

    public ExecutionPlanConfig() {
    }

    public ExecutionPlanConfig(boolean enabled) {
        this.enabled = enabled;
    }

    // Getters and Setters
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AnalysisLevel getLevel() {
        return level;
    }

    public void setLevel(AnalysisLevel level) {
        this.level = level;
    }

    public boolean isAllowForceExecution() {
        return allowForceExecution;
    }

    public void setAllowForceExecution(boolean allowForceExecution) {
        this.allowForceExecution = allowForceExecution;
    }

    public Set<String> getIgnoredTables() {
        // Returns a copy, so adding to or removing from the result does not change which tables
        // are ignored.
        return new HashSet<>(ignoredTables);
    }

    public void setIgnoredTables(Set<String> ignoredTables) {
        // Stores a copy of the caller's set; a null argument makes the HashSet constructor throw
        // NullPointerException.
        this.ignoredTables = new HashSet<>(ignoredTables);
    }

    public void addIgnoredTable(String tableName) {
        // Writes into the internal set directly, unlike setIgnoredTables; adding a name already
        // present has no effect.
        this.ignoredTables.add(tableName);
    }

    public long getBigTableThreshold() {
        return bigTableThreshold;
    }

    public void setBigTableThreshold(long bigTableThreshold) {
        this.bigTableThreshold = bigTableThreshold;
    }

    public double getMinIndexUsageRatio() {
        return minIndexUsageRatio;
    }

    public void setMinIndexUsageRatio(double minIndexUsageRatio) {
        this.minIndexUsageRatio = minIndexUsageRatio;
    }

    public boolean isGenerateIndexDdl() {
        return generateIndexDdl;
    }

    public void setGenerateIndexDdl(boolean generateIndexDdl) {
        this.generateIndexDdl = generateIndexDdl;
    }

    public long getMaxExecutionTimeThreshold() {
        return maxExecutionTimeThreshold;
    }

    public void setMaxExecutionTimeThreshold(long maxExecutionTimeThreshold) {
        this.maxExecutionTimeThreshold = maxExecutionTimeThreshold;
    }

    public boolean isAnalyzeTempTables() {
        return analyzeTempTables;
    }

    public void setAnalyzeTempTables(boolean analyzeTempTables) {
        this.analyzeTempTables = analyzeTempTables;
    }

    /**
     * 检查表是否在忽略列表中
     */
    public boolean isTableIgnored(String tableName) {
        // A null name is never ignored, even when the set holds patterns, and the regex match
        // below never sees null.
        if (tableName == null) {
            return false;
        }

        // 精确匹配
        if (ignoredTables.contains(tableName)) {
            return true;
        }

        // 通配符匹配（例如：temp_*）
        for (String pattern : ignoredTables) {
            // Exact names reach this loop too; an entry with no '*' is then matched as a regex
            // against the whole table name.
            if (matchesPattern(tableName, pattern)) {
                return true;
            }
        }

        // 临时表默认忽略
        if (!analyzeTempTables && isTempTable(tableName)) {
            return true;
        }

        return false;
    }

    /**
     * 简单的通配符匹配
     */
    private boolean matchesPattern(String tableName, String pattern) {
        // Each '*' becomes '.*', and String.matches requires the whole name to match, e.g.
        // 'temp_*' becomes 'temp_.*', which matches 'temp_orders' but not 'stg_temp_orders'.
        String regex = pattern.replace("*", ".*");
        return tableName.matches(regex);
    }

    /**
     * 判断是否为临时表
     */
    private boolean isTempTable(String tableName) {
        // The prefix and infix tests are case-sensitive: 'tmp_load' and 'stg_tmp_orders' count as
        // temporary, while 'TEMP_LOAD' and 'orders_tmp' do not.
        return tableName != null &&
               (tableName.startsWith("temp_") ||
                tableName.startsWith("tmp_") ||
                tableName.contains("_temp_") ||
                tableName.contains("_tmp_"));
    }

    @Override
    public String toString() {
        return "ExecutionPlanConfig{" +
                "enabled=" + enabled +
                ", level=" + level +
                ", allowForceExecution=" + allowForceExecution +
                ", bigTableThreshold=" + bigTableThreshold +
                ", minIndexUsageRatio=" + minIndexUsageRatio +
                ", generateIndexDdl=" + generateIndexDdl +
                '}';
    }
}
