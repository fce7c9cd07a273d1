/*
 * Gathers per-field statistics for one table through a data-table engine taken from a strategy
 * registry. Text fields get distinct counts; numeric fields get distinct count, min and max; time
 * fields also get distinct counts at year, quarter, month and day granularity, which are used to
 * pick a time grain. collect resolves the target table and normalizes the three field lists. It
 * then runs the text, numeric and time collectors in that order. Each collector issues batched
 * single-row aggregate queries and writes into one shared map keyed by field name. Failures are
 * logged and leave a partial or empty map instead of throwing.
 */
package com.dornemex.abi.ai.dataprofile.collector;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据画像字段统计采集器。
 * <p>
 * 针对同一张 DuckDB 表中的候选字段做批量统计。
 */
public class DataProfileFieldStatsCollector {

    /**
     * Batch sizes cap the fields per query, so text queries select up to 20 columns, numeric
     * queries up to 60 (20 fields × 3) and time queries up to 80 (10 fields × 8).
     */
    private static final int TEXT_BATCH_SIZE = 20;
    private static final int NUMERIC_BATCH_SIZE = 20;
    private static final int TIME_BATCH_SIZE = 10;
    /**
     * Must equal both the number of columns buildTimeStatsSql emits per field and the offsets read
     * back in collectTimeStats; changing one without the others misaligns the aliases.
     */
    private static final int TIME_COLUMNS_PER_FIELD = 8;

    /**
     * Passed to the engine factory on every collect call.
     */
    private final IDBExecutor dbExecutor;

    public DataProfileFieldStatsCollector(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 采集字段统计结果。
     *
     * @param tableId 画像任务 tableId
     * @param subentityName 分录名；单分录时可为空
     * @param textFields 文本字段集合
     * @param numericFields 数值字段集合
     * @param timeFields 时间字段集合
     * @return 字段名 -> 统计结果
     */
    public Map<String, FieldStatsResult> collect(String tableId, String subentityName,
                                                 List<String> textFields, List<String> numericFields,
                                                 List<String> timeFields) {
        // Insertion order follows collector order (text, then numeric, then time fields), each in
        // first-seen order; every early return hands back this empty map, never null.
        Map<String, FieldStatsResult> result = new LinkedHashMap<String, FieldStatsResult>();
        if (StringUtils.isBlank(tableId)) {
            return result;
        }
        // A new engine is created per call; it is null when no factory is registered.
        IDataTableEngine engine = createDataTableEngine();
        if (engine == null) {
            return result;
        }
        // Any exception escaping resolution or a collector is logged here, and entries already
        // written stay in the returned map.
        try {
            if (!engine.existsTableInfo(tableId)) {
                return result;
            }
            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return result;
            }
            // Only the chosen table's name goes into the SQL, but the full tableInfos list is
            // still passed to each executeQuery call.
            TableInfo targetTable = resolveTargetTable(tableInfos, subentityName);
            if (targetTable == null || StringUtils.isBlank(targetTable.getTableName())) {
                return result;
            }
            String tableName = targetTable.getTableName();
            List<String> normTextFields = normalizeFieldNames(textFields);
            List<String> normNumericFields = normalizeFieldNames(numericFields);
            List<String> normTimeFields = normalizeFieldNames(timeFields);

            // Order matters: a field named in several lists shares one result object, so the
            // numeric distinctCount overwrites the text one and the time distinctCount overwrites
            // both.
            collectTextDistinctCounts(engine, tableInfos, tableName, normTextFields, result);
            collectNumericStats(engine, tableInfos, tableName, normNumericFields, result);
            collectTimeStats(engine, tableInfos, tableName, normTimeFields, result);
        } catch (Exception e) {
            LogUtil.warn("数据画像字段统计采集失败，tableId=" + tableId + ": " + e.getMessage());
        }
        return result;
    }

    /**
     * 创建 DuckDB 表访问引擎。
     *
     * @return 表访问引擎；未注册时返回 null
     */
    private IDataTableEngine createDataTableEngine() {
        // Returns null when no IDataTableEngineFactory strategy is registered, which makes collect
        // return an empty map.
        IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
        if (factory == null) {
            LogUtil.warn("数据画像字段统计采集跳过：IDataTableEngineFactory未注册");
            return null;
        }
        return factory.create(dbExecutor);
    }

    /**
     * 解析目标表。
     *
     * @param tableInfos 当前元数据对应的表集合
     * @param subentityName 分录名
     * @return 目标表；无法解析时返回 null
     */
    private TableInfo resolveTargetTable(List<TableInfo> tableInfos, String subentityName) {
        if (tableInfos == null || tableInfos.isEmpty()) {
            return null;
        }
        // The first table is the fallback for a blank subentity name, a single table, or no name
        // match.
        TableInfo targetTable = tableInfos.get(0);
        if (StringUtils.isBlank(subentityName) || tableInfos.size() == 1) {
            return targetTable;
        }
        String normalizedSubentityName = subentityName.trim();
        for (TableInfo tableInfo : tableInfos) {
            String duckTableName = tableInfo == null ? null : tableInfo.getTableName();
            if (StringUtils.isBlank(duckTableName)) {
                continue;
            }
            // Tables are checked in list order and the first match wins, e.g. subentity "entry"
            // matches "ENTRY" by case-insensitive equality and "t_entry_1" by substring.
            if (duckTableName.equalsIgnoreCase(normalizedSubentityName)
                    || duckTableName.endsWith("." + normalizedSubentityName)
                    || duckTableName.contains(normalizedSubentityName)) {
                return tableInfo;
            }
        }
        return targetTable;
    }

    /**
     * 规范化字段列表并保持原始顺序去重。
     *
     * @param fieldNames 原始字段列表
     * @return 规范化后的字段列表
     */
    private List<String> normalizeFieldNames(List<String> fieldNames) {
        // An empty immutable list is returned here; callers only read it.
        if (fieldNames == null || fieldNames.isEmpty()) {
            return Collections.emptyList();
        }
        // Blank names are dropped and exact duplicates keep their first position, e.g. ["a", "",
        // "b", "a"] becomes ["a", "b"]; names are not trimmed, so " a" and "a" stay distinct.
        Set<String> normalized = new LinkedHashSet<String>();
        for (String fieldName : fieldNames) {
            if (!StringUtils.isBlank(fieldName)) {
                normalized.add(fieldName);
            }
        }
        return new ArrayList<String>(normalized);
    }

    /**
     * 采集文本字段 distinct 统计。
     */
    private void collectTextDistinctCounts(IDataTableEngine engine, List<TableInfo> tableInfos,
                                           String tableName, List<String> fieldNames,
                                           Map<String, FieldStatsResult> result) {
        if (fieldNames.isEmpty()) {
            return;
        }
        // Fields are split into fixed-size slices, e.g. 45 fields give batches [0,20), [20,40) and
        // [40,45), one query each.
        for (int start = 0; start < fieldNames.size(); start += TEXT_BATCH_SIZE) {
            int end = Math.min(start + TEXT_BATCH_SIZE, fieldNames.size());
            // The batch is a subList view captured by the callback, so the position i inside the
            // callback maps the alias _ci back to batch.get(i).
            final List<String> batch = fieldNames.subList(start, end);
            try {
                String sql = buildTextDistinctSql(tableName, batch);
                // The aggregate query yields one row; the callback reads it and returns null, and
                // the executeQuery result is ignored.
                engine.executeQuery(tableInfos, sql, rs -> {
                    try {
                        // Without a row no entries are created for this batch; an SQLException is
                        // logged, and fields already read keep their values.
                        if (rs.next()) {
                            for (int i = 0; i < batch.size(); i++) {
                                FieldStatsResult stats = getOrCreateResult(result, batch.get(i));
                                // COUNT never yields SQL NULL, so getLong reads the actual count.
                                stats.setDistinctCount(rs.getLong(columnAlias(i)));
                            }
                        }
                    } catch (SQLException e) {
                        LogUtil.warn("读取文本字段distinctCount失败: " + e.getMessage());
                    }
                    return null;
                });
            } catch (Exception e) {
                // A failed batch is logged with its field list and the loop moves on to the next
                // batch.
                LogUtil.warn("查询文本字段distinctCount失败，tableName=" + tableName
                        + ", fields=" + batch + ": " + e.getMessage());
            }
        }
    }

    /**
     * 构建文本字段 distinctCount SQL。
     *
     * @param tableName 表名
     * @param fieldNames 字段列表
     * @return 统计 SQL
     */
    private String buildTextDistinctSql(String tableName, List<String> fieldNames) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            // For fields ["name", "code"] on table t this builds SELECT COUNT(DISTINCT "name") AS
            // "_c0", COUNT(DISTINCT "code") AS "_c1" FROM "t".
            sql.append("COUNT(DISTINCT ").append(quoteIdentifier(fieldNames.get(i))).append(") AS ")
                    .append(quoteIdentifier(columnAlias(i)));
        }
        // The whole table name is quoted as a single identifier.
        sql.append(" FROM ").append(quoteIdentifier(tableName));
        return sql.toString();
    }

    /**
     * 采集数值字段统计（distinctCount / min / max）。
     */
    private void collectNumericStats(IDataTableEngine engine, List<TableInfo> tableInfos,
                                     String tableName, List<String> fieldNames,
                                     Map<String, FieldStatsResult> result) {
        if (fieldNames.isEmpty()) {
            return;
        }
        for (int start = 0; start < fieldNames.size(); start += NUMERIC_BATCH_SIZE) {
            int end = Math.min(start + NUMERIC_BATCH_SIZE, fieldNames.size());
            final List<String> batch = fieldNames.subList(start, end);
            try {
                String sql = buildNumericStatsSql(tableName, batch);
                engine.executeQuery(tableInfos, sql, rs -> {
                    try {
                        if (rs.next()) {
                            for (int i = 0; i < batch.size(); i++) {
                                FieldStatsResult stats = getOrCreateResult(result, batch.get(i));
                                // Each field owns three consecutive aliases, e.g. field i=2 reads
                                // _c6 (distinct), _c7 (min) and _c8 (max).
                                int baseIdx = i * 3;
                                stats.setDistinctCount(rs.getLong(columnAlias(baseIdx)));
                                // Min and max are read as strings through getString; when the
                                // column is entirely NULL they come back null.
                                stats.setMin(rs.getString(columnAlias(baseIdx + 1)));
                                stats.setMax(rs.getString(columnAlias(baseIdx + 2)));
                            }
                        }
                    } catch (SQLException e) {
                        LogUtil.warn("读取数值字段统计失败: " + e.getMessage());
                    }
                    return null;
                });
            } catch (Exception e) {
                LogUtil.warn("查询数值字段统计失败，tableName=" + tableName
                        + ", fields=" + batch + ": " + e.getMessage());
            }
        }
    }

    /**
     * 构建数值字段统计 SQL。
     *
     * @param tableName 表名
     * @param fieldNames 字段列表
     * @return 统计 SQL
     */
    private String buildNumericStatsSql(String tableName, List<String> fieldNames) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            String f = fieldNames.get(i);
            String qf = quoteIdentifier(f);
            // The factor 3 must match the offset used when reading the row in collectNumericStats.
            int baseIdx = i * 3;
            sql.append("COUNT(DISTINCT ").append(qf).append(") AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx))).append(", ");
            sql.append("MIN(").append(qf).append(") AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 1))).append(", ");
            sql.append("MAX(").append(qf).append(") AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 2)));
        }
        sql.append(" FROM ").append(quoteIdentifier(tableName));
        return sql.toString();
    }

    /**
     * 采集时间字段统计（distinctCount / min / max / timeGrain）。
     */
    private void collectTimeStats(IDataTableEngine engine, List<TableInfo> tableInfos,
                                   String tableName, List<String> fieldNames,
                                   Map<String, FieldStatsResult> result) {
        if (fieldNames.isEmpty()) {
            return;
        }
        for (int start = 0; start < fieldNames.size(); start += TIME_BATCH_SIZE) {
            int end = Math.min(start + TIME_BATCH_SIZE, fieldNames.size());
            final List<String> batch = fieldNames.subList(start, end);
            try {
                String sql = buildTimeStatsSql(tableName, batch);
                engine.executeQuery(tableInfos, sql, rs -> {
                    try {
                        if (rs.next()) {
                            for (int i = 0; i < batch.size(); i++) {
                                // Each field owns eight consecutive aliases, e.g. field i=1 reads
                                // _c8 through _c15.
                                int baseIdx = i * TIME_COLUMNS_PER_FIELD;
                                FieldStatsResult stats = getOrCreateResult(result, batch.get(i));
                                stats.setDistinctCount(rs.getLong(columnAlias(baseIdx)));
                                stats.setMinTime(rs.getString(columnAlias(baseIdx + 1)));
                                stats.setMaxTime(rs.getString(columnAlias(baseIdx + 2)));
                                // These five counts are the number of distinct year, quarter,
                                // month and day buckets and distinct exact values, in the column
                                // order of buildTimeStatsSql.
                                long yearCnt = rs.getLong(columnAlias(baseIdx + 3));
                                long quarterCnt = rs.getLong(columnAlias(baseIdx + 4));
                                long monthCnt = rs.getLong(columnAlias(baseIdx + 5));
                                long dayCnt = rs.getLong(columnAlias(baseIdx + 6));
                                long tsCnt = rs.getLong(columnAlias(baseIdx + 7));
                                determineTimeGrain(stats, yearCnt, quarterCnt, monthCnt, dayCnt, tsCnt);
                            }
                        }
                    } catch (SQLException e) {
                        LogUtil.warn("读取时间字段统计失败: " + e.getMessage());
                    }
                    return null;
                });
            } catch (Exception e) {
                LogUtil.warn("查询时间字段统计失败，tableName=" + tableName
                        + ", fields=" + batch + ": " + e.getMessage());
            }
        }
    }

    /**
     * 构建时间字段统计 SQL。
     * <p>
     * 每字段输出 8 列：
     * 0 - distinctCount
     * 1 - minTime
     * 2 - maxTime
     * 3 - yearCnt
     * 4 - quarterCnt
     * 5 - monthCnt
     * 6 - dayCnt
     * 7 - tsCnt
     *
     * @param tableName 表名
     * @param fieldNames 字段列表
     * @return 统计 SQL
     */
    private String buildTimeStatsSql(String tableName, List<String> fieldNames) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            String f = fieldNames.get(i);
            String qf = quoteIdentifier(f);
            int baseIdx = i * TIME_COLUMNS_PER_FIELD;
            sql.append("COUNT(DISTINCT ").append(qf).append(") AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx))).append(", ");
            sql.append("MIN(").append(qf).append(") AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 1))).append(", ");
            sql.append("MAX(").append(qf).append(") AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 2))).append(", ");
            // DATE_TRUNC maps each value to the start of its year, quarter or month, so counting
            // distinct results counts the buckets the data covers.
            sql.append("COUNT(DISTINCT DATE_TRUNC('year', ").append(qf).append(")) AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 3))).append(", ");
            sql.append("COUNT(DISTINCT DATE_TRUNC('quarter', ").append(qf).append(")) AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 4))).append(", ");
            sql.append("COUNT(DISTINCT DATE_TRUNC('month', ").append(qf).append(")) AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 5))).append(", ");
            // Casting to DATE drops the time of day, giving the number of distinct days.
            sql.append("COUNT(DISTINCT CAST(").append(qf).append(" AS DATE)) AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 6))).append(", ");
            // Column 7 repeats column 0's expression so that the exact-value count sits at the
            // fixed offset determineTimeGrain expects.
            sql.append("COUNT(DISTINCT ").append(qf).append(") AS ")
                    .append(quoteIdentifier(columnAlias(baseIdx + 7)));
        }
        sql.append(" FROM ").append(quoteIdentifier(tableName));
        return sql.toString();
    }

    /**
     * 根据时间精度计数判定 timeGrain。
     *
     * @param stats 字段统计结果
     * @param yearCnt 年精度 distinct 数
     * @param quarterCnt 季度精度 distinct 数
     * @param monthCnt 月精度 distinct 数
     * @param dayCnt 日精度 distinct 数
     * @param tsCnt 精确值 distinct 数
     */
    private void determineTimeGrain(FieldStatsResult stats, long yearCnt, long quarterCnt,
                                    long monthCnt, long dayCnt, long tsCnt) {
        // The grain is the finest level whose count exceeds the next coarser one. Two timestamps
        // on one day (ts=2, day=1) give "datetime". Midnight values on 2024-01-05 and 2024-02-05
        // (ts=2, day=2, month=2, quarter=1) give "month". All-NULL columns give all zeros, which
        // the dayCnt > 0 guard sends to "unknown".
        if (tsCnt > dayCnt && dayCnt > 0L) {
            stats.setTimeGrain("datetime");
        } else if (dayCnt > monthCnt) {
            stats.setTimeGrain("day");
        } else if (monthCnt > quarterCnt) {
            stats.setTimeGrain("month");
        } else if (quarterCnt > yearCnt) {
            stats.setTimeGrain("quarter");
        } else if (yearCnt >= 2L) {
            stats.setTimeGrain("year");
        } else {
            stats.setTimeGrain("unknown");
        }
    }

    /**
     * Creating the entry on first use lets each collector add to the same object for a field that
     * appears in several lists.
     */
    private FieldStatsResult getOrCreateResult(Map<String, FieldStatsResult> result, String fieldName) {
        FieldStatsResult stats = result.get(fieldName);
        if (stats == null) {
            stats = new FieldStatsResult();
            result.put(fieldName, stats);
        }
        return stats;
    }

    private String quoteIdentifier(String identifier) {
        // Wraps the name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b";
        // callers only pass non-blank names.
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private String columnAlias(int index) {
        // Aliases depend only on position, e.g. index 5 gives _c5, so results are read back
        // without reusing field names as column labels.
        return "_c" + index;
    }
}
