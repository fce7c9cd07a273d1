/*
 * Turns a subject's enabled table configurations into profile facts for each table and its
 * columns, plus the explicit relations that analysis tables declare. collect first loads entity
 * XML, field configs, field aliases and field relations in batch for all table ids. It then walks
 * the configs in order and builds each table from those shared maps. Field configs arrive as
 * string rows grouped by a key of table id, optionally followed by '|' and a sub-table name, and
 * become config objects before their alias ids are gathered. Row counts come from a data table
 * engine created once per collect call, and -1 is stored when the engine is missing or a count
 * fails.
 */
package com.dornemex.abi.ai.dataprofile.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.dataprofile.metadata.TableMetadataModel;
import com.dornemex.abi.ai.dataprofile.metadata.TableMetadataModelParser;
import com.dornemex.abi.ai.dataprofile.model.DataProfileFieldConfig;
import com.dornemex.abi.ai.dataprofile.model.DataProfileTableConfig;
import com.dornemex.abi.ai.dataprofile.model.profile.AnalysisFieldInfo;
import com.dornemex.abi.ai.dataprofile.model.profile.FieldDataProfile;
import com.dornemex.abi.ai.dataprofile.model.profile.TableDataProfile;
import com.dornemex.abi.ai.dataprofile.model.profile.TableDataProfileFacts;
import com.dornemex.abi.ai.recall.dao.MetadataDao;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisProperty;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据画像元数据采集器。
 *
 * <p>负责按 subjectId 将启用表配置、实体 XML、字段元数据、别名、关联关系、行数和分析表血缘组装为
 * {@link TableDataProfileFacts}。</p>
 */
public class DataProfileMetadataCollector {

    /**
     * Executor shared by the DAO and handed to the engine factory for row-count queries.
     */
    private final IDBExecutor dbExecutor;
    private final MetadataDao metadataDao;
    private final TableMetadataModelParser tableModelParser;

    public DataProfileMetadataCollector(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        this.metadataDao = new MetadataDao(dbExecutor);
        this.tableModelParser = new TableMetadataModelParser();
    }

    /**
     * 采集结果：表元数据事实及分析表显式关系。
     */
    public static class CollectResult {
        /**
         * Stored as given, or as an empty list when null, so neither getter returns null.
         */
        private final List<TableDataProfileFacts> tables;
        private final List<TableMetadataModel.ExplicitTableRelation> explicitRelations;

        public CollectResult(List<TableDataProfileFacts> tables,
                             List<TableMetadataModel.ExplicitTableRelation> explicitRelations) {
            this.tables = tables == null ? Collections.emptyList() : tables;
            this.explicitRelations = explicitRelations == null ? Collections.emptyList() : explicitRelations;
        }

        public List<TableDataProfileFacts> getTables() {
            return tables;
        }

        public List<TableMetadataModel.ExplicitTableRelation> getExplicitRelations() {
            return explicitRelations;
        }
    }

    /**
     * Returns an empty result when subjectId is blank or no configs are given. Output follows the
     * order of enabledTables. Configs that are null, have a blank table id or have no loaded
     * entity XML are left out, so the result may hold fewer tables than the input.
     */
    public CollectResult collect(String subjectId, List<DataProfileTableConfig> enabledTables) {
        if (StringUtils.isBlank(subjectId) || enabledTables == null || enabledTables.isEmpty()) {
            return new CollectResult(Collections.emptyList(), Collections.emptyList());
        }

        List<String> tableIds = collectTableIds(enabledTables);
        Map<String, byte[]> entityXmlMap = metadataDao.loadEntityXmlContentBatch(tableIds);
        Map<String, Map<String, DataProfileFieldConfig>> fieldConfigs =
            convertFieldConfigs(metadataDao.queryFieldConfigsBatchGrouped(subjectId, tableIds));
        // Aliases are keyed by field config id, not by field name, and only ids of enabled configs
        // with a non-blank id are requested.
        Map<String, List<String>> aliases = metadataDao.queryFieldSynonymsWithStandardBatch(collectFieldConfigIds(fieldConfigs));
        Map<String, Map<String, List<String>>> relations = metadataDao.queryFieldRelationsBatchGrouped(subjectId, tableIds);
        Map<String, String> tableNameLookup = buildTableNameLookup(enabledTables);

        // May be null when no factory is registered, and each table then gets a row count of -1.
        IDataTableEngine engine = createDataTableEngine();
        List<TableDataProfileFacts> resultTables = new ArrayList<>();
        // Filled by buildTableFacts as a side effect, collecting the explicit relations of every
        // analysis table in config order.
        List<TableMetadataModel.ExplicitTableRelation> explicitRelations = new ArrayList<>();
        for (DataProfileTableConfig tableConfig : enabledTables) {
            TableDataProfileFacts table = buildTableFacts(tableConfig, entityXmlMap, fieldConfigs, aliases,
                relations, engine, tableNameLookup, explicitRelations);
            if (table != null) {
                resultTables.add(table);
            }
        }
        return new CollectResult(resultTables, explicitRelations);
    }

    /**
     * Maps table id to display name, falling back to the id itself when the name is blank. A later
     * config with the same id replaces the earlier entry. The map is passed to the analysis-table
     * parser.
     */
    private Map<String, String> buildTableNameLookup(List<DataProfileTableConfig> enabledTables) {
        Map<String, String> lookup = new HashMap<>();
        if (enabledTables == null) {
            return lookup;
        }
        for (DataProfileTableConfig cfg : enabledTables) {
            if (cfg == null || StringUtils.isBlank(cfg.getTableId())) {
                continue;
            }
            String name = cfg.getDisplayName();
            if (StringUtils.isBlank(name)) {
                name = cfg.getTableId();
            }
            lookup.put(cfg.getTableId(), name);
        }
        return lookup;
    }

    private TableDataProfileFacts buildTableFacts(DataProfileTableConfig config,
                                                  Map<String, byte[]> entityXmlMap,
                                                  Map<String, Map<String, DataProfileFieldConfig>> fieldConfigs,
                                                  Map<String, List<String>> aliases,
                                                  Map<String, Map<String, List<String>>> relations,
                                                  IDataTableEngine engine,
                                                  Map<String, String> tableNameLookup,
                                                  List<TableMetadataModel.ExplicitTableRelation> explicitRelations) {
        if (config == null || StringUtils.isBlank(config.getTableId())) {
            return null;
        }
        String tableId = config.getTableId();
        String subTableName = config.getSubTableName();
        // A table without loaded entity XML cannot be parsed, so it is logged and dropped instead
        // of failing the whole collection.
        byte[] entityXml = entityXmlMap == null ? null : entityXmlMap.get(tableId);
        if (entityXml == null) {
            LogUtil.warn("数据画像跳过表：实体 XML 未加载，tableId=" + tableId + "，subTableName="
                + (subTableName == null ? "" : subTableName));
            return null;
        }
        String effectiveSubTableName = subTableName;
        // Analysis tables are parsed without a sub-table even when one is configured, and the
        // warning records the ignored value.
        if (config.isAnalysisTable() && !StringUtils.isBlank(subTableName)) {
            LogUtil.warn("数据画像分析表不支持子表：忽略 subTableName 配置，tableId=" + tableId
                + "，subTableName=" + subTableName);
            effectiveSubTableName = null;
        }
        TableMetadataModel model = config.isAnalysisTable()
            ? tableModelParser.parseAnalysisTable(tableId, effectiveSubTableName, entityXml, tableNameLookup)
            : tableModelParser.parseSourceTable(tableId, effectiveSubTableName, entityXml);
        AbstractEntity entity = model.getEntity();

        TableDataProfileFacts table = new TableDataProfileFacts();
        table.setSubjectId(config.getTableConfig().getSubjectId());
        table.setTableId(tableId);
        // The resource id is the table id itself.
        table.setResourceId(tableId);
        table.setResourceType(config.getResourceType());
        table.setTableName(config.getDisplayName());
        table.setSubentityName(subTableName);
        table.setDisplayName(config.getDisplayName());
        // The entity alias serves as the table description. It is an empty string when the parser
        // returned no entity or the alias is null.
        table.setDescription(entity == null ? "" : stringValue(entity.getAlias()));
        table.setRowCount(queryRowCount(engine, tableId, subTableName));
        table.setModelRole(model.getModelRole());
        table.setSourceTableRefs(convertSourceTableRefs(model.getSourceTableRefs()));
        // Only analysis-table models add to the shared relation list; source tables never do here.
        if (model.isAnalysisTable() && !model.getExplicitRelations().isEmpty()) {
            explicitRelations.addAll(model.getExplicitRelations());
        }

        Map<String, DataProfileFieldConfig> tableFieldConfigs = resolveFieldConfigs(fieldConfigs, tableId, subTableName);
        Map<String, List<String>> tableRelations = resolveFieldRelations(relations, tableId, subTableName);
        String defaultTimeField = config.getTableConfig().getDefaultTimeFieldId();
        table.setColumns(buildColumnFacts(tableId, entity, tableFieldConfigs, aliases, tableRelations, defaultTimeField, model));
        // The field count is the number of entity properties turned into columns, not the number
        // of field configs.
        table.setFieldCount(table.getColumns().size());
        return table;
    }

    /**
     * Returns null rather than an empty list when there are no refs or every ref is null, so a
     * table without lineage carries no ref list.
     */
    private List<TableDataProfile.SourceTableRef> convertSourceTableRefs(List<TableMetadataModel.TableSourceRef> refs) {
        if (refs == null || refs.isEmpty()) {
            return null;
        }
        List<TableDataProfile.SourceTableRef> result = new ArrayList<>();
        for (TableMetadataModel.TableSourceRef ref : refs) {
            if (ref == null) {
                continue;
            }
            TableDataProfile.SourceTableRef target = new TableDataProfile.SourceTableRef();
            target.setSourceId(ref.getSourceId());
            target.setTableId(ref.getTableId());
            target.setTableName(ref.getTableName());
            result.add(target);
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Builds one column per entity property, in property order, and returns an empty list when the
     * entity or its property list is null. Field configs and relations are looked up by property
     * name, while aliases are looked up by the matched config's id.
     */
    private List<FieldDataProfile> buildColumnFacts(String tableId,
                                                    AbstractEntity entity,
                                                    Map<String, DataProfileFieldConfig> fieldConfigs,
                                                    Map<String, List<String>> aliases,
                                                    Map<String, List<String>> relations,
                                                    String defaultTimeField,
                                                    TableMetadataModel model) {
        List<FieldDataProfile> columns = new ArrayList<>();
        if (entity == null || entity.getProperties() == null) {
            return columns;
        }

        Map<String, TableMetadataModel.LookupFieldInfo> lookupFieldMap = model == null
            ? Collections.emptyMap() : model.getLookupFieldMap();
        boolean analysisTable = model != null && model.isAnalysisTable();
        for (Property prop : entity.getProperties()) {
            String fieldName = prop.getName();
            DataProfileFieldConfig fieldConfig = fieldConfigs.get(fieldName);
            FieldDataProfile column = new FieldDataProfile();
            column.setTableId(tableId);
            column.setFieldId(fieldName);
            column.setFieldName(fieldName);
            // The display name falls back to the field name when the property alias is blank.
            column.setDisplayName(firstNotBlank(prop.getAlias(), fieldName));
            column.setDataType(prop.getDataType() == null ? null : prop.getDataType().name());
            // Null when the field has no config.
            column.setIsMetric(fieldConfig == null ? null : fieldConfig.isMetric());
            column.setIsCalculated(false);
            column.setBizSemantic(fieldConfig == null ? "" : fieldConfig.getBizSemantic());
            column.setSource(resolveFieldSource(analysisTable, prop, lookupFieldMap));
            column.setAliases(jsonArray(normalizeAliases(fieldConfig, aliases, fieldName, prop.getAlias())));
            // Fields without relations get an empty JSON array rather than null, because jsonArray
            // accepts null.
            column.setRelatedFieldIds(jsonArray(relations.get(fieldName)));
            // Stats start as an empty JSON object; the true flag makes fastjson keep insertion
            // order.
            column.setStats(new JSONObject(true));
            if (analysisTable) {
                // Stays null for analysis fields that are absent from the lookup map.
                column.setAnalysisField(buildAnalysisFieldInfo(fieldName, lookupFieldMap));
            }
            columns.add(column);
        }
        return columns;
    }

    private String resolveFieldSource(boolean analysisTable,
                                      Property prop,
                                      Map<String, TableMetadataModel.LookupFieldInfo> lookupFieldMap) {
        // A field counts as an analysis lookup only when three conditions hold: the table is an
        // analysis table, the property is an AnalysisProperty, and the lookup map has its name.
        // Every other case falls back to table metadata.
        if (analysisTable && (Object) prop instanceof AnalysisProperty && lookupFieldMap.containsKey(prop.getName())) {
            return "ANALYSIS_LOOKUP";
        }
        return "TABLE_METADATA";
    }

    private AnalysisFieldInfo buildAnalysisFieldInfo(String fieldName,
                                                     Map<String, TableMetadataModel.LookupFieldInfo> lookupFieldMap) {
        TableMetadataModel.LookupFieldInfo lookup = lookupFieldMap.get(fieldName);
        if (lookup == null) {
            return null;
        }
        // Every lookup field is reported as a materialized LOOKUP_FIELD. Its id, source table,
        // source field and aggregation are copied from the parsed lookup info.
        AnalysisFieldInfo info = new AnalysisFieldInfo();
        info.setType("LOOKUP_FIELD");
        info.setMaterialized(Boolean.TRUE);
        info.setLookupId(lookup.getLookupId());
        info.setSourceTableId(lookup.getSourceTableId());
        info.setSourceTableName(lookup.getSourceTableName());
        info.setSourceField(lookup.getSourceField());
        info.setAggregation(lookup.getAggregation());
        return info;
    }

    /**
     * The factory is fetched from the strategy registry on each call, but collect calls this only
     * once and reuses the engine for every table.
     */
    private IDataTableEngine createDataTableEngine() {
        IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
        if (factory == null) {
            LogUtil.warn("数据画像行数采集跳过：IDataTableEngineFactory未注册");
            return null;
        }
        return factory.create(dbExecutor);
    }

    /**
     * -1 means the count is unknown: there is no engine, no table info, no usable physical table
     * name, or an exception occurred. An empty result set yields 0 instead.
     */
    private Long queryRowCount(IDataTableEngine engine, String tableId, String subTableName) {
        if (engine == null) {
            return -1L;
        }
        try {
            if (!engine.existsTableInfo(tableId)) {
                return -1L;
            }
            List<TableInfo> tableInfos = engine.getTableInfos(tableId);
            if (tableInfos == null || tableInfos.isEmpty()) {
                return -1L;
            }
            TableInfo targetTable = resolveTargetTable(tableInfos, subTableName);
            if (targetTable == null || StringUtils.isBlank(targetTable.getTableName())) {
                return -1L;
            }
            // The physical table name is double-quoted with embedded quotes doubled, so a name
            // such as a"b becomes "a""b".
            String sql = "SELECT COUNT(*) FROM " + quoteIdentifier(targetTable.getTableName());
            return engine.executeQuery(tableInfos, sql, rs -> {
                try {
                    return rs.next() ? rs.getLong(1) : 0L;
                } catch (SQLException e) {
                    LogUtil.warn("读取数据画像表行数失败，tableId=" + tableId + ": " + e.getMessage());
                    return -1L;
                }
            });
        } catch (Exception e) {
            LogUtil.warn("查询数据画像表行数失败，tableId=" + tableId + ": " + e.getMessage());
            return -1L;
        }
    }

    /**
     * Picks the physical table that matches a sub-table name and defaults to the first entry.
     */
    private TableInfo resolveTargetTable(List<TableInfo> tableInfos, String subTableName) {
        if (tableInfos == null || tableInfos.isEmpty()) {
            return null;
        }
        TableInfo targetTable = tableInfos.get(0);
        // With no sub-table name, or with a single table, there is nothing to choose.
        if (StringUtils.isBlank(subTableName) || tableInfos.size() == 1) {
            return targetTable;
        }
        String normalizedSubTableName = subTableName.trim();
        for (TableInfo tableInfo : tableInfos) {
            String duckTableName = tableInfo == null ? null : tableInfo.getTableName();
            if (StringUtils.isBlank(duckTableName)) {
                continue;
            }
            // The first non-blank name wins if it matches the trimmed sub-table name in one of
            // three ways: it equals the name ignoring case, it ends with '.' plus the name, or it
            // contains the name. For " orders " the names [x.items, main.orders] select
            // main.orders. With no match, the first entry is returned.
            if (duckTableName.equalsIgnoreCase(normalizedSubTableName)
                || duckTableName.endsWith("." + normalizedSubTableName)
                || duckTableName.contains(normalizedSubTableName)) {
                return tableInfo;
            }
        }
        return targetTable;
    }

    /**
     * With a sub-table name, only the exact group is used. Without one, the table's own group and
     * every "tableId|sub" group are merged in map order, and a later group replaces an earlier
     * entry for the same field. For tableId t1, the keys t1 and t1|a merge while t10 is skipped,
     * because the prefix must include the '|'.
     */
    private Map<String, DataProfileFieldConfig> resolveFieldConfigs(Map<String, Map<String, DataProfileFieldConfig>> allConfigs,
                                                                    String tableId,
                                                                    String subTableName) {
        if (allConfigs == null || allConfigs.isEmpty()) {
            return Collections.emptyMap();
        }
        if (!StringUtils.isBlank(subTableName)) {
            Map<String, DataProfileFieldConfig> exact = allConfigs.get(DataProfileFieldConfig.groupKey(tableId, subTableName));
            return exact == null ? Collections.emptyMap() : exact;
        }
        Map<String, DataProfileFieldConfig> merged = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Map<String, DataProfileFieldConfig>> entry : allConfigs.entrySet()) {
            if (entry.getKey().equals(tableId) || entry.getKey().startsWith(tableId + "|")) {
                merged.putAll(entry.getValue());
            }
        }
        return merged;
    }

    /**
     * Uses the same selection rule as resolveFieldConfigs, applied to the field relation groups.
     */
    private Map<String, List<String>> resolveFieldRelations(Map<String, Map<String, List<String>>> allRelations,
                                                            String tableId,
                                                            String subTableName) {
        if (allRelations == null || allRelations.isEmpty()) {
            return Collections.emptyMap();
        }
        if (!StringUtils.isBlank(subTableName)) {
            Map<String, List<String>> exact = allRelations.get(DataProfileFieldConfig.groupKey(tableId, subTableName));
            return exact == null ? Collections.emptyMap() : exact;
        }
        Map<String, List<String>> merged = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Map<String, List<String>>> entry : allRelations.entrySet()) {
            if (entry.getKey().equals(tableId) || entry.getKey().startsWith(tableId + "|")) {
                merged.putAll(entry.getValue());
            }
        }
        return merged;
    }

    /**
     * Trims aliases, drops blanks and duplicates, and removes any alias equal to the field name or
     * the display name, keeping first-seen order. For field amt with display name Amount, the raw
     * list [" amt ", "Sales", "", "Sales "] gives ["Sales"].
     */
    private List<String> normalizeAliases(DataProfileFieldConfig fieldConfig,
                                         Map<String, List<String>> aliases,
                                         String fieldName,
                                         String displayName) {
        // Fields without a config get no aliases, because aliases are keyed by config id.
        if (fieldConfig == null || aliases == null) {
            return Collections.emptyList();
        }
        List<String> rawAliases = aliases.get(fieldConfig.getId());
        if (rawAliases == null || rawAliases.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> excludes = new LinkedHashSet<>();
        if (!StringUtils.isBlank(fieldName)) {
            excludes.add(fieldName);
        }
        if (!StringUtils.isBlank(displayName)) {
            excludes.add(displayName);
        }
        Set<String> result = new LinkedHashSet<>();
        for (String alias : rawAliases) {
            if (StringUtils.isBlank(alias)) {
                continue;
            }
            String normalized = alias.trim();
            if (!excludes.contains(normalized)) {
                result.add(normalized);
            }
        }
        return new ArrayList<>(result);
    }

    /**
     * Turns grouped raw rows into config objects, keeping group and field order. The rows are
     * keyed by group key, then field id, then column name to value. Each config takes its table id
     * and sub-table name from splitting the group key, and its field id from the inner key.
     */
    private Map<String, Map<String, DataProfileFieldConfig>> convertFieldConfigs(Map<String, Map<String, Map<String, String>>> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, DataProfileFieldConfig>> result = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> groupEntry : source.entrySet()) {
            Map<String, DataProfileFieldConfig> group = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Map<String, String>> fieldEntry : groupEntry.getValue().entrySet()) {
                Map<String, String> row = fieldEntry.getValue();
                DataProfileFieldConfig config = new DataProfileFieldConfig();
                config.setId(row.get("fid"));
                config.setTableId(parseTableId(groupEntry.getKey()));
                config.setSubTableName(parseSubTableName(groupEntry.getKey()));
                config.setFieldId(fieldEntry.getKey());
                config.setFieldType(row.get("ffieldtype"));
                config.setEnabled(row.get("fenabled"));
                config.setBizSemantic(row.get("fbizsemantic"));
                group.put(config.getFieldId(), config);
            }
            result.put(groupEntry.getKey(), group);
        }
        return result;
    }

    /**
     * Returns the text before the first '|', or the whole key when there is none: "t1|sales" gives
     * "t1".
     */
    private String parseTableId(String groupKey) {
        if (groupKey == null) {
            return "";
        }
        int splitIndex = groupKey.indexOf('|');
        return splitIndex < 0 ? groupKey : groupKey.substring(0, splitIndex);
    }

    /**
     * Returns the text after the first '|', or empty when there is none: "t1|sales" gives "sales"
     * and "t1" gives "".
     */
    private String parseSubTableName(String groupKey) {
        if (groupKey == null) {
            return "";
        }
        int splitIndex = groupKey.indexOf('|');
        return splitIndex < 0 ? "" : groupKey.substring(splitIndex + 1);
    }

    /**
     * Distinct non-blank table ids in first-seen order, so the batch queries ask for each id once.
     */
    private List<String> collectTableIds(List<DataProfileTableConfig> enabledTables) {
        Set<String> tableIds = new LinkedHashSet<>();
        for (DataProfileTableConfig table : enabledTables) {
            if (table != null && !StringUtils.isBlank(table.getTableId())) {
                tableIds.add(table.getTableId());
            }
        }
        return new ArrayList<>(tableIds);
    }

    /**
     * Disabled configs and configs with a blank id are skipped, so their aliases are never
     * requested.
     */
    private List<String> collectFieldConfigIds(Map<String, Map<String, DataProfileFieldConfig>> fieldConfigs) {
        Set<String> fieldConfigIds = new LinkedHashSet<>();
        if (fieldConfigs == null) {
            return new ArrayList<>(fieldConfigIds);
        }
        for (Map<String, DataProfileFieldConfig> group : fieldConfigs.values()) {
            for (DataProfileFieldConfig config : group.values()) {
                if (config == null || StringUtils.isBlank(config.getId()) || !config.isEnabled()) {
                    continue;
                }
                fieldConfigIds.add(config.getId());
            }
        }
        return new ArrayList<>(fieldConfigIds);
    }

    /**
     * Null input gives an empty array, so the JSON alias and relation fields are never null.
     */
    private JSONArray jsonArray(List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            array.addAll(values);
        }
        return array;
    }

    private String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private String firstNotBlank(String value, String defaultValue) {
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    /**
     * Null becomes an empty string rather than the text "null".
     */
    private String stringValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
