/*
 * Gathers up to topK distinct, non-blank sample values for each requested column of a table.
 * collect first removes blank and repeated field names and creates an empty result entry for each
 * remaining name. It then gets an engine from the registered factory, picks the target table from
 * the engine's table infos, and queries the fields in batches of 20, one UNION ALL statement per
 * batch. Each returned row is routed back to its field by the _field literal, then trimmed,
 * truncated and added. Failures are logged, and the map, possibly only partly filled, is still
 * returned with one entry per remaining field name.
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
 * Collect topK value samples for data profile fields.
 */
public class DataProfileValueSampleCollector {

    /**
     * Also used when a caller passes a limit of zero or less.
     */
    public static final int DEFAULT_VALUE_SAMPLE_TOP_K = 10;
    /**
     * Number of fields per generated query; for example, 45 fields produce three queries covering
     * 20, 20 and 5 fields.
     */
    private static final int FIELD_BATCH_SIZE = 20;
    /**
     * After trimming, sample values longer than this are cut to their first 200 characters.
     */
    private static final int MAX_SAMPLE_VALUE_LENGTH = 200;

    private final IDBExecutor dbExecutor;

    public DataProfileValueSampleCollector(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public Map<String, ValueSampleResult> collect(String tableId, String subentityName, List<String> fieldNames) {
        return collect(tableId, subentityName, fieldNames, DEFAULT_VALUE_SAMPLE_TOP_K);
    }

    /**
     * Returns a map in first-seen field order. Entries stay empty for fields whose query finds
     * nothing or fails. A blank tableId, no fields, no engine, an unknown table or a target table
     * without a name each return the empty-filled map at once.
     */
    public Map<String, ValueSampleResult> collect(String tableId, String subentityName, List<String> fieldNames, int topK) {
        List<String> normalizedFields = normalizeFieldNames(fieldNames);
        Map<String, ValueSampleResult> result = initResult(normalizedFields);
        if (StringUtils.isBlank(tableId) || normalizedFields.isEmpty()) {
            return result;
        }

        IDataTableEngine engine = createDataTableEngine();
        if (engine == null) {
            return result;
        }

        try {
            if (!engine.existsTableInfo(tableId)) {
                return result;
            }
            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return result;
            }
            TableInfo targetTable = resolveTargetTable(tableInfos, subentityName);
            if (targetTable == null || StringUtils.isBlank(targetTable.getTableName())) {
                return result;
            }
            // For example, 0 or -3 both become 10, while 5 stays 5.
            int limit = topK <= 0 ? DEFAULT_VALUE_SAMPLE_TOP_K : topK;
            collectValueSamples(engine, tableInfos, targetTable.getTableName(), normalizedFields, limit, result);
        } catch (Exception e) {
            LogUtil.warn("Data profile value sample collect failed, tableId=" + tableId + ": " + e.getMessage());
        }

        return result;
    }

    /**
     * Looks the factory up in the strategy registry on each collect call and returns null when
     * none is registered.
     */
    private IDataTableEngine createDataTableEngine() {
        IDataTableEngineFactory factory = CustomStrategyRegistrar
                .getStrategy(IDataTableEngineFactory.class);
        if (factory == null) {
            LogUtil.warn("Data profile value sample collect skipped: IDataTableEngineFactory not registered");
            return null;
        }
        return factory.create(dbExecutor);
    }

    /**
     * Drops null and blank names, and later duplicates, while keeping first-seen order; ["a", " ",
     * "b", "a"] becomes ["a", "b"]. Names are not trimmed, so " a" and "a" stay distinct.
     */
    private List<String> normalizeFieldNames(List<String> fieldNames) {
        if (null == fieldNames || fieldNames.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> normalized = new LinkedHashSet<String>();
        for (String fieldName : fieldNames) {
            if (!StringUtils.isBlank(fieldName)) {
                normalized.add(fieldName);
            }
        }
        return new ArrayList<String>(normalized);
    }

    private Map<String, ValueSampleResult> initResult(List<String> fieldNames) {
        Map<String, ValueSampleResult> result = new LinkedHashMap<String, ValueSampleResult>();
        for (String fieldName : fieldNames) {
            result.put(fieldName, new ValueSampleResult());
        }
        return result;
    }

    /**
     * Falls back to the first table when no subentity name is given, when there is only one table,
     * or when no name matches. Otherwise it returns the first table whose name equals the trimmed
     * name ignoring case, or ends with or contains it case-sensitively. For example, "orders"
     * matches both "sales.orders" and "orders_archive", and whichever comes first in the list
     * wins.
     */
    private TableInfo resolveTargetTable(List<TableInfo> tableInfos, String subentityName) {
        if (null == tableInfos || tableInfos.isEmpty()) {
            return null;
        }
        TableInfo targetTable = tableInfos.get(0);
        if (StringUtils.isBlank(subentityName) || tableInfos.size() == 1) {
            return targetTable;
        }
        String normalizedSubentityName = subentityName.trim();
        for (TableInfo tableInfo : tableInfos) {
            String candidateTableName = tableInfo == null ? null : tableInfo.getTableName();
            if (!StringUtils.isBlank(candidateTableName)
                    && (candidateTableName.equalsIgnoreCase(normalizedSubentityName)
                    || candidateTableName.endsWith("." + normalizedSubentityName)
                    || candidateTableName.contains(normalizedSubentityName))) {
                return tableInfo;
            }
        }
        return targetTable;
    }

    /**
     * Each batch runs as its own query with its own error handling, so a failing batch is logged
     * and skipped while the other batches still fill the result.
     */
    private void collectValueSamples(IDataTableEngine engine,
                                     List<TableInfo> tableInfos,
                                     String tableName,
                                     List<String> fieldNames,
                                     int topK,
                                     Map<String, ValueSampleResult> result) {
        for (int start = 0; start < fieldNames.size(); start += FIELD_BATCH_SIZE) {
            int end = Math.min(start + FIELD_BATCH_SIZE, fieldNames.size());
            List<String> batch = fieldNames.subList(start, end);
            String sql = buildValueSampleSql(tableName, batch, topK);
            try {
                engine.executeQuery(tableInfos, sql, rs -> {
                    try {
                        while (rs.next()) {
                            // _field is the field name written as a literal into the SQL, so it
                            // matches a key in result.
                            String fieldName = rs.getString("_field");
                            String value = normalizeSampleValue(rs.getString("_value"));
                            ValueSampleResult sampleResult = result.get(fieldName);
                            // Rows for unknown names, and values that normalize to null, are
                            // ignored; ValueSampleResult itself drops duplicate values.
                            if (sampleResult != null && value != null) {
                                sampleResult.addValueSample(value);
                            }
                        }
                    } catch (SQLException e) {
                        LogUtil.warn("Read data profile value samples failed: " + e.getMessage());
                    }
                    // This method does not use the handler's return value.
                    return null;
                });
            } catch (Exception e) {
                LogUtil.warn("Query data profile value samples failed, tableName=" + tableName
                        + ", fields=" + batch + ": " + e.getMessage());
            }
        }
    }

    /**
     * For fields a and b with topK 10, the SQL has two SELECTs joined by UNION ALL. Each SELECT
     * takes up to 10 distinct values that are not null and whose text form is not blank, casts
     * them to VARCHAR and tags each row with its field name. The LIMIT sits inside each subquery,
     * so every field gets its own quota.
     */
    private String buildValueSampleSql(String tableName, List<String> fieldNames, int topK) {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0) {
                sql.append(" UNION ALL ");
            }
            String fieldName = fieldNames.get(i);
            String quotedFieldName = quoteIdentifier(fieldName);
            sql.append("SELECT '").append(escapeLiteral(fieldName)).append("' AS _field, ")
                    .append("CAST(").append(quoteIdentifier("_sample_value")).append(" AS VARCHAR) AS _value ")
                    .append("FROM (SELECT DISTINCT ")
                    .append(quotedFieldName).append(" AS ").append(quoteIdentifier("_sample_value"))
                    .append(" FROM ").append(quoteIdentifier(tableName))
                    .append(" WHERE ").append(quotedFieldName).append(" IS NOT NULL")
                    .append(" AND TRIM(CAST(").append(quotedFieldName).append(" AS VARCHAR)) <> ''")
                    .append(" LIMIT ").append(topK)
                    .append(")");
        }
        return sql.toString();
    }

    /**
     * Wraps the name in double quotes and doubles any embedded double quotes, so a"b becomes
     * "a""b". A dotted table name is quoted whole, as a single identifier.
     */
    private String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Doubles single quotes, so it's becomes it''s inside the string literal.
     */
    private String escapeLiteral(String literal) {
        return literal.replace("'", "''");
    }

    /**
     * Returns null for null or whitespace-only input; for example, a value of 250 characters after
     * trimming keeps its first 200.
     */
    private String normalizeSampleValue(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim();
        if (normalized.length() == 0) {
            return null;
        }
        if (normalized.length() > MAX_SAMPLE_VALUE_LENGTH) {
            return normalized.substring(0, MAX_SAMPLE_VALUE_LENGTH);
        }
        return normalized;
    }
}
