/*
 * Serves a data-cloud channel's recall requests in three ways. Catalog lookups turn a cached
 * catalog resource into table and field DTOs. Filter-value recall runs every configured strategy
 * over one field and merges their results. SQL execution runs a query locally through DwDB and
 * copies the result set into row maps. A subjectId equal to the root catalog marker is rewritten
 * in place to an empty string before any lookup. The catalog loader is shared by catalog lookups
 * and by field-type validation during recall, while the strategies and merger are fixed at
 * construction.
 */
package com.dornemex.abi.ai.recall.domain;

import com.dornemex.abi.ai.recall.data.provider.dc.CatalogResourceLoader;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogFieldEntity;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogFieldSemanticConfig;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogResourceEntity;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogSemanticConfig;
import com.dornemex.abi.ai.recall.data.provider.dc.model.CatalogTableEntity;
import com.dornemex.abi.ai.recall.domain.merge.DefaultRecallResultMerger;
import com.dornemex.abi.ai.recall.domain.merge.RecallResultMerger;
import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategy;
import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyFactory;
import com.dornemex.abi.ai.recall.domain.support.QingContextConverter;
import com.dornemex.abi.ai.recall.domain.support.TokenizerUtil;
import com.dornemex.abi.ai.recall.enums.ChannelType;
import com.dornemex.abi.ai.recall.enums.DataSourceType;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.recall.model.RecallResult;
import com.dornemex.abi.ai.recall.model.dto.DatasetInfoDTO;
import com.dornemex.abi.ai.recall.model.dto.FieldInfoDTO;
import com.dornemex.abi.ai.recall.model.dto.FilterValueItemDTO;
import com.dornemex.abi.ai.recall.model.dto.FilterValuesResultDTO;
import com.dornemex.abi.ai.recall.model.dto.SqlExecuteResultDTO;
import com.dornemex.abi.ai.recall.model.dto.TableInfoDTO;
import com.dornemex.abi.ai.recall.param.GetDatasetInfoParam;
import com.dornemex.abi.ai.recall.param.RecallFilterValuesParam;
import com.dornemex.abi.ai.recall.param.SqlExecuteParam;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.bos.qing.dw.model.DataspaceRouteKey;
import com.dornemex.bos.qing.dw.model.DwColumn;
import com.dornemex.bos.qing.dw.model.DwSql;
import com.dornemex.bos.qing.dw.model.DwTableMeta;
import com.dornemex.bos.qing.dw.model.SqlType;
import com.dornemex.bos.qing.dw.sqlquery.DwDB;
import com.dornemex.bos.qing.dw.sqlquery.DwTableResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Data Cloud（数据云）渠道的 RecallDomain 实现。
 *
 * <p>特点：
 * <ul>
 *   <li>目录信息来自 CatalogResourceLoader；SQL 执行走 DwDB.queryLocal
 *   <li>成员召回依次执行各召回策略，再由合并器合并结果
 * </ul>
 */
public class DataCloudRecallDomain implements RecallDomain {


    /**
     * Used when a filter-value request has no topK or a topK of zero or less; e.g. a topK of null
     * or -3 becomes 10.
     */
    private static final int DEFAULT_TOP_K = 10;
    /**
     * Every field built from the catalog gets this fieldType value; nothing in this class produces
     * another.
     */
    private static final String FIELD_SOURCE_TYPE_RAW = "raw";

    private final ChannelType channel;
    /**
     * Source of catalog resources keyed by subjectId, read both by getDatasetInfo and by
     * findCatalogField during recall.
     */
    private final CatalogResourceLoader catalogCache;
    /**
     * Null when built through the single-argument constructor, and passed to the strategy factory
     * as it is.
     */
    private final IDBExecutor dbExecutor;
    /**
     * Run in list order for every recall, and each strategy's result is kept separately until
     * merged.
     */
    private final List<RecallStrategy> recallStrategies;
    private final RecallResultMerger recallResultMerger;
    /**
     * Marker subjectId for the root catalog; requests carrying it are rewritten to an empty
     * subjectId before lookups.
     */
    private static final String DC_ROOT_CATALOG = "dc_root_catalog";

    /**
     * Leaves dbExecutor null and creates its own catalog loader.
     */
    public DataCloudRecallDomain(ChannelType channel) {
        this(channel, null, new CatalogResourceLoader());
    }

    public DataCloudRecallDomain(ChannelType channel, IDBExecutor dbExecutor) {
        this(channel, dbExecutor, new CatalogResourceLoader());
    }

    /**
     * package-private 构造器，可注入 CatalogResourceLoader；使用默认召回策略与合并器。
     */
    DataCloudRecallDomain(ChannelType channel, IDBExecutor dbExecutor, CatalogResourceLoader catalogCache) {
        // A null channel falls back to ABI, so channel is never null after construction.
        this.channel = channel != null ? channel : ChannelType.ABI;
        this.dbExecutor = dbExecutor;
        this.catalogCache = catalogCache;
        // Strategies are built once from the same executor, so they receive null when this domain
        // was given no executor.
        this.recallStrategies = RecallStrategyFactory.createDefault(dbExecutor);
        this.recallResultMerger = new DefaultRecallResultMerger();
    }

    /**
     * package-private 构造器，完整注入召回策略与合并器。
     */
    DataCloudRecallDomain(ChannelType channel,
                          IDBExecutor dbExecutor,
                          CatalogResourceLoader catalogCache,
                          List<RecallStrategy> recallStrategies,
                          RecallResultMerger recallResultMerger) {
        this.channel = channel != null ? channel : ChannelType.ABI;
        this.dbExecutor = dbExecutor;
        this.catalogCache = catalogCache;
        // The given list and merger are assigned directly without copying; the list must be
        // non-null, since every recall iterates it.
        this.recallStrategies = recallStrategies;
        this.recallResultMerger = recallResultMerger;
    }

    // ==================== 目录检索 ====================

    @Override
    public DatasetInfoDTO getDatasetInfo(GetDatasetInfoParam param) {
        // The hook runs before the root marker is rewritten, so it sees the original subjectId;
        // subjectId must be non-null, since the next check calls a method on it.
        checkSubjectPermissionIfNeeded(param.getSubjectId());
        // DC 根目录标识 "dc_root_catalog" 转为空 subjectId。
        if (param.getSubjectId().equalsIgnoreCase(DC_ROOT_CATALOG)) {
            // This mutates the caller's param object, so the caller also sees the empty subjectId
            // after the call returns.
            param.setSubjectId("");
        }
        CatalogResourceEntity resource = catalogCache.get(param.getSubjectId());
        List<CatalogTableEntity> rawTables = resource != null ? resource.getTables() : null;

        // A missing resource and a resource with null tables both give an empty table list rather
        // than an error.
        if (rawTables == null) {
            return new DatasetInfoDTO(Collections.<TableInfoDTO>emptyList());
        }

        // One DTO per catalog table, kept in catalog order.
        List<TableInfoDTO> tables = new ArrayList<>(rawTables.size());
        for (CatalogTableEntity rawTable : rawTables) {
            tables.add(convertToTableInfoDTO(rawTable));
        }
        return new DatasetInfoDTO(tables);
    }

    private TableInfoDTO convertToTableInfoDTO(CatalogTableEntity rawTable) {
        TableInfoDTO tableInfo = new TableInfoDTO();
        tableInfo.setTableName(rawTable.getTableName());
        tableInfo.setSpaceId(rawTable.getDataspaceName());
        // When the catalog table has no field list, the DTO's fields stay unset instead of
        // becoming an empty list.
        if (rawTable.getFields() != null) {
            tableInfo.setFields(convertToFieldInfoDTOs(rawTable));
        }
        return tableInfo;
    }

    /**
     * Called only when rawTable.getFields() is non-null. Semantic config is matched by exact field
     * name, so a field with no matching entry gets an empty alias list and no description.
     */
    private List<FieldInfoDTO> convertToFieldInfoDTOs(CatalogTableEntity rawTable) {
        List<CatalogFieldEntity> rawFields = rawTable.getFields();
        Map<String, CatalogFieldSemanticConfig> fieldSemanticConfigs = null;
        CatalogSemanticConfig semanticConfig = rawTable.getSemanticConfig();
        if (semanticConfig != null) {
            fieldSemanticConfigs = semanticConfig.getFields();
        }

        List<FieldInfoDTO> fields = new ArrayList<>(rawFields.size());
        for (CatalogFieldEntity rawField : rawFields) {
            FieldInfoDTO fieldInfo = new FieldInfoDTO();
            fieldInfo.setFieldName(rawField.getFieldName());
            fieldInfo.setType(rawField.getType());
            fieldInfo.setFieldType(FIELD_SOURCE_TYPE_RAW);
            fieldInfo.setRelatedFieldIds(Collections.<String>emptyList());

            // 字段显示名取自 CatalogFieldEntity 的 alias
            fieldInfo.setName(rawField.getAlias());
            fieldInfo.setSampleValue(rawField.getSampleValue());

            CatalogFieldSemanticConfig fieldSemantic = null;
            if (fieldSemanticConfigs != null) {
                fieldSemantic = fieldSemanticConfigs.get(rawField.getFieldName());
            }
            if (fieldSemantic != null) {
                List<String> synonymTags = fieldSemantic.getSynonymTags();
                // The DTO's alias holds the semantic synonym tags, while its name holds the
                // catalog alias; e.g. catalog alias "Region" with tags [area, zone] gives name
                // "Region" and alias [area, zone].
                fieldInfo.setAlias(synonymTags != null ? synonymTags : Collections.<String>emptyList());
                fieldInfo.setDescription(fieldSemantic.getDescription());
            } else {
                fieldInfo.setAlias(Collections.<String>emptyList());
            }
            fields.add(fieldInfo);
        }
        return fields;
    }

    // ==================== 成员召回 ====================

    @Override
    public List<FilterValuesResultDTO> recallFilterValues(List<RecallFilterValuesParam> paramsList) {
        // Null or empty input returns an empty list without touching the catalog or the
        // strategies.
        if (paramsList == null || paramsList.isEmpty()) {
            return Collections.emptyList();
        }
        // Rewrites the root marker in every param in place, before the permission hook and the
        // per-param recall run.
        resolveDcRootSubjectId(paramsList);
        checkSubjectPermissionIfNeeded(paramsList.get(0).getSubjectId());

        // One result per param, in input order; a failing param yields a DTO with its error set
        // rather than stopping the others.
        List<FilterValuesResultDTO> results = new ArrayList<>(paramsList.size());
        for (RecallFilterValuesParam param : paramsList) {
            results.add(recallSingleFilterValues(param));
        }
        return results;
    }

    private void resolveDcRootSubjectId(List<RecallFilterValuesParam> paramsList) {
        paramsList.forEach( p -> {
            // Matches the marker case-sensitively, and each param's subjectId must be non-null.
            if (p.getSubjectId().equals(DC_ROOT_CATALOG)) {
                p.setSubjectId("");
            }
        });
    }

    /**
     * The DTO always echoes table, field and query. Results, candidate count and confidence are
     * then filled in, or an error and empty results on any exception.
     */
    private FilterValuesResultDTO recallSingleFilterValues(RecallFilterValuesParam param) {
        FilterValuesResultDTO dto = new FilterValuesResultDTO();
        dto.setTableName(param.getTableName());
        dto.setField(param.getField());
        dto.setQuery(param.getQuery());

        try {
            // The field is looked up first so that numeric and time fields are rejected before any
            // strategy runs; an unknown field gives a null type, which passes validation.
            CatalogFieldEntity field = findCatalogField(param.getSubjectId(), param.getTableName(), param.getField());
            validateRecallFilterValueFieldType(param.getField(), field == null ? null : field.getType());
            int topK = (param.getTopK() != null && param.getTopK() > 0) ? param.getTopK() : DEFAULT_TOP_K;

            RecallContext context = RecallContext.field(
                    param.getQuery(),
                    param.getSubjectId(), param.getTableName(), null, param.getField(),
                    Collections.singletonList(RecallQueryType.DIMENSION_MEMBER),
                    topK
            );
            // The source type and spaceId are set on the context before recall, so every
            // strategy's prepare and recall see them.
            context.setDataSourceType(DataSourceType.DC);
            context.setSpaceId(param.getSpaceId());
            RecallResult recallResult = recall(context);

            // Query tokens are computed once and shared by reason building and the confidence
            // calculation.
            Set<String> queryTokens = TokenizerUtil.tokenize(param.getQuery());
            String fieldAlias = field == null ? null : field.getAlias();
            List<FilterValueItemDTO> items = new ArrayList<>();
            for (RecallItem item : recallResult.getItems()) {
                // Items without content are left out of results but still counted in
                // totalCandidates and in the confidence below.
                if (item.getContent() == null) {
                    continue;
                }
                FilterValueItemDTO valueItem = new FilterValueItemDTO();
                valueItem.setValue(item.getContent());
                valueItem.setFieldName(param.getField());
                // Every value carries the field's catalog alias as its name, or null when the
                // field was not found in the catalog.
                valueItem.setName(fieldAlias);
                valueItem.setScore(item.getScore());
                valueItem.setReason(buildReason(queryTokens, item));
                items.add(valueItem);
            }

            dto.setTotalCandidates(recallResult.getItems().size());
            dto.setConfidence(computeConfidence(queryTokens, recallResult.getItems()));
            dto.setResults(items);
        } catch (Exception ex) {
            // The exception is not rethrown; callers learn of it only through the DTO's error and
            // its empty results list.
            LogUtil.warn("DC recallFilterValues failed for param: " + ex.getMessage());
            dto.setError(ex.getMessage());
            dto.setResults(Collections.<FilterValueItemDTO>emptyList());
        }

        return dto;
    }

    /**
     * prepare and recall run back to back for each strategy on one shared context object. The
     * per-strategy results are wrapped and handed together to the merger with the context's topK
     * as its limit.
     */
    private RecallResult recall(RecallContext context) {
        List<RecallResult> strategyResults = new ArrayList<>();
        for (RecallStrategy strategy : recallStrategies) {
            strategy.prepare(context);
            strategyResults.add(new RecallResult(strategy.recall(context)));
        }
        return recallResultMerger.merge(strategyResults, context.getTopK());
    }

    /**
     * 鉴权钩子，当前不做额外鉴权。
     */
    private void checkSubjectPermissionIfNeeded(String subjectId) {
        // 默认放行
    }

    // ==================== SQL 执行 ====================

    @Override
    public SqlExecuteResultDTO sqlExecute(SqlExecuteParam param) {
        checkSubjectPermissionIfNeeded(param.getSubjectId());

        // DC 根目录标识 "dc_root_catalog" 转为空 subjectId。
        if (param.getSubjectId().equalsIgnoreCase("dc_root_catalog")) {
            // The caller's param is rewritten in place here too, as in getDatasetInfo.
            param.setSubjectId("");
        }

        // Declared outside the try so the failure message can include it.
        String resolvedSpaceId = param.getSpaceId();
        try {
            // 使用 DwDB 本地查询SQL： DwDB.queryLocal(sql)
            DwSql dwSql = DwSql.create(
                    DataspaceRouteKey.routeByDataspaceName(resolvedSpaceId),
                    param.getSql(),
                    SqlType.STANDARD,
                    null
            );
            // The result set is closed when this block ends, so every row must be copied out by
            // parseResultSet inside it. The current user context is converted for the local query.
            try (DwTableResultSet rs = DwDB.queryLocal(dwSql, QingContextConverter.fromUserContext(UserContext.getCurrent()))) {
                return parseResultSet(rs);
            }
        } catch (Exception e) {
            // Any failure, including one during result parsing, is rethrown unchecked with the
            // spaceId and the original cause. Recall, by contrast, records its errors in the DTO.
            throw new RuntimeException("DC sqlExecute failed for spaceId=" + resolvedSpaceId + ": " + e.getMessage(), e);
        }
    }

    private SqlExecuteResultDTO parseResultSet(DwTableResultSet rs) throws Exception {
        DwTableMeta meta = rs.getResultMeta();
        int colCount = meta.getColSize();

        // 列名
        List<String> columnNames = new ArrayList<>(colCount);
        for (int i = 0; i < colCount; i++) {
            DwColumn col = meta.getColumn(i);
            String label = col.getColumnLabel();
            // A null or empty label falls back to the column name; e.g. label "" with name "amt"
            // gives the key "amt".
            if (label == null || label.isEmpty()) {
                label = col.getColumnName();
            }
            columnNames.add(label);
        }

        // 行数据
        List<Map<String, Object>> data = new ArrayList<>();
        while (rs.next()) {
            // LinkedHashMap keeps column order in each row. Columns that share a label collapse to
            // one key, and the later column's value wins.
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < colCount; i++) {
                // Metadata columns are indexed from zero, but row data is read with i + 1, so
                // column 0's label pairs with data index 1.
                row.put(columnNames.get(i), rs.getColumnData(i + 1));
            }
            data.add(row);
        }
        // The count equals the number of rows read; an empty result gives 0 and an empty list.
        return new SqlExecuteResultDTO(data.size(), data);
    }

    // ==================== 内部工具方法 ====================

    private CatalogFieldEntity findCatalogField(String subjectId, String tableName, String fieldName) {
        // Scans tables in catalog order and returns the first field with a matching name in the
        // first table that has one.
        CatalogResourceEntity resource = catalogCache.get(subjectId);
        if (resource == null || resource.getTables() == null) {
            return null;
        }
        for (CatalogTableEntity table : resource.getTables()) {
            // A null tableName matches every table, so the field then comes from the first table
            // that contains it.
            if (tableName != null && !tableName.equals(table.getTableName())) {
                continue;
            }
            if (table.getFields() == null) {
                continue;
            }
            for (CatalogFieldEntity field : table.getFields()) {
                // A null fieldName never matches, so the lookup returns null.
                if (fieldName != null && fieldName.equals(field.getFieldName())) {
                    return field;
                }
            }
        }
        return null;
    }

    private void validateRecallFilterValueFieldType(String fieldName, String fieldType) {
        // Only numeric or time types are rejected; null and unlisted types such as VARCHAR pass.
        if (!isNumericFieldType(fieldType) && !isTimeFieldType(fieldType)) {
            return;
        }
        throw new IllegalArgumentException("Field type " + normalizeFieldTypeForMessage(fieldType)
                + " does not support filter value recall: " + fieldName
                + ". Do not call retrieveFilterValues for numeric or time fields; parse numeric/time conditions directly into SQL.");
    }

    private String normalizeFieldTypeForMessage(String fieldType) {
        // e.g. " decimal " becomes "DECIMAL", while null or blank becomes "UNKNOWN".
        return fieldType == null || fieldType.trim().isEmpty() ? "UNKNOWN" : fieldType.trim().toUpperCase(Locale.ROOT);
    }

    private boolean isNumericFieldType(String fieldType) {
        if (fieldType == null) {
            return false;
        }
        // Matching trims and ignores case but is otherwise exact, so "decimal(10,2)" or "int64"
        // counts as neither numeric nor time.
        String normalized = fieldType.trim().toUpperCase(Locale.ROOT);
        return "NUMBER".equals(normalized)
                || "NUMERIC".equals(normalized)
                || "DECIMAL".equals(normalized)
                || "DOUBLE".equals(normalized)
                || "FLOAT".equals(normalized)
                || "INT".equals(normalized)
                || "INTEGER".equals(normalized)
                || "BIGINT".equals(normalized)
                || "SMALLINT".equals(normalized)
                || "TINYINT".equals(normalized);
    }

    private boolean isTimeFieldType(String fieldType) {
        if (fieldType == null) {
            return false;
        }
        String normalized = fieldType.trim().toUpperCase(Locale.ROOT);
        return "DATE".equals(normalized)
                || "TIME".equals(normalized)
                || "DATETIME".equals(normalized)
                || "TIMESTAMP".equals(normalized);
    }

    /**
     * Lists at most five tokens shared by the query and the candidate text, in the set's iteration
     * order. With no overlap it falls back to a generic score-match reason.
     */
    private String buildReason(Set<String> queryTokens, RecallItem item) {
        String candidateText = getCandidateText(item);
        Set<String> contentTokens = TokenizerUtil.tokenize(candidateText);
        Set<String> matched = TokenizerUtil.intersect(queryTokens, contentTokens);

        if (!matched.isEmpty()) {
            StringBuilder sb = new StringBuilder("匹配词: ");
            int count = 0;
            for (String token : matched) {
                if (count > 0) {
                    sb.append(", ");
                }
                sb.append(token);
                // count is incremented after each append, so the loop stops right after the fifth
                // token.
                if (++count >= 5) {
                    break;
                }
            }
            return sb.toString();
        }
        return "综合评分匹配";
    }

    /**
     * Prefers the source's recalled content when it is non-empty, else the item's own content,
     * which may be null.
     */
    private String getCandidateText(RecallItem item) {
        KnowledgeSource src = item.getSource();
        if (src != null && src.getRecalledContent() != null && !src.getRecalledContent().isEmpty()) {
            return src.getRecalledContent();
        }
        return item.getContent();
    }

    /**
     * Confidence is the highest value TokenizerUtil.jaccard returns across all candidates,
     * including those dropped for null content; e.g. similarities 0.2, 0.5 and 0.1 give 0.5.
     */
    private double computeConfidence(Set<String> queryTokens, List<RecallItem> items) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        // Starts at zero, so when no candidate scores above zero the confidence is 0.
        float max = 0.0f;
        for (RecallItem item : items) {
            String candidateText = getCandidateText(item);
            Set<String> contentTokens = TokenizerUtil.tokenize(candidateText);
            float jaccard = TokenizerUtil.jaccard(queryTokens, contentTokens);
            if (jaccard > max) {
                max = jaccard;
            }
        }
        return max;
    }
}
