/*
 * Supplies the distinct values of one dimension field, both as embedding records for a knowledge
 * entry and as recall-time candidates. getData resolves the knowledge's source to its subject,
 * table, sub-table and field, builds a DIMENSION_MEMBER recall context and reuses getRecallData,
 * then rewraps each non-empty value as a NEW record for the knowledge id. getRecallData first
 * tries a direct DISTINCT query through a registered IDataTableEngineFactory, and falls back to
 * SourceTableDomain when that path yields null. Both paths turn each non-empty value into a
 * DIM_MEMBER-tagged record via appendRecallData.
 */
package com.dornemex.abi.ai.recall.data.provider;

import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.KnowledgeDataBuilder;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.engine.TableInfo;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Provide raw dimension-member text for embedding and recall use cases.
 */
public class DimMemberKnowledgeDataProvider implements KnowledgeDataProvider {

    /**
     * Tenant property that caps how many values are loaded. Every lookup in this class passes
     * 10000 as the default.
     */
    private static final String ENV_EMBEDDING_MAX_COUNT = "abi.ai.embedding.maxcount";
    private final IDBExecutor dbExecutor;

    public DimMemberKnowledgeDataProvider(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.DIM_MEMBER;
    }

    @Override
    public List<KnowledgeData> getData(Knowledge knowledge) {
        Objects.requireNonNull(knowledge, "knowledge");

        LogUtil.info("ABI-AI-PROVIDER DimMember getData start, knowledgeId=" + knowledge.getId() + ", sourceId=" + knowledge.getSourceId());

        // RuntimeExceptions, including the unresolved-source error below, pass through unchanged.
        // Any other exception is logged and wrapped, so callers only see unchecked failures.
        try {
            // Step-1 resolve knowledge source: sourceId → KnowledgeSource entity
            KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
            KnowledgeSource source = knowledgeSourceDao.resolve(knowledge.getSourceType(), knowledge.getSourceId());
            // A missing source is fatal for embedding, whereas recall failures further down
            // degrade to empty results.
            if (source == null) {
                throw new RuntimeException("Failed to resolve knowledge source: sourceId=" + knowledge.getSourceId());
            }
            LogUtil.info("ABI-AI-PROVIDER DimMember getData resolved source, subjectId=" + source.getSubjectId()
                    + ", tableId=" + source.getTableId() + ", fieldName=" + source.getFieldName());

            // Step-2 embed task requires full dimension values, so use maxcount instead of runtime recall topK
            int maxCount = SystemPropertyUtil.getTenantInt(ENV_EMBEDDING_MAX_COUNT, 10000);
            // Builds a DIMENSION_MEMBER-only context from the resolved source, with an empty first
            // argument, so embedding reads values through the same path as recall.
            RecallContext context = RecallContext.field(
                    "",
                    source.getSubjectId(),
                    source.getTableId(),
                    source.getSubTableName(),
                    source.getFieldName(),
                    Collections.singletonList(RecallQueryType.DIMENSION_MEMBER),
                    maxCount,
                    maxCount
            );
            // If both recall paths fail, the fallback returns an empty list, so getData completes
            // with zero records rather than throwing.
            List<KnowledgeData> values = getRecallData(context);
            LogUtil.info("ABI-AI-PROVIDER DimMember getData raw values loaded, count=" + values.size());

            List<KnowledgeData> result = new ArrayList<KnowledgeData>();
            // Only the content string is kept: the DIM_MEMBER source metadata built during recall
            // is dropped, and each value is rebuilt with the knowledge id and NEW status. Null
            // items and empty strings are skipped.
            for (KnowledgeData item : values) {
                if (item == null) {
                    continue;
                }
                String value = item.getContent();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                // Step-3 build KnowledgeData: pure original value
                result.add(KnowledgeDataBuilder.build(knowledge.getId(), value));
            }
            LogUtil.info("ABI-AI-PROVIDER DimMember getData completed, knowledgeId=" + knowledge.getId() + ", resultCount=" + result.size());
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            LogUtil.error("ABI-AI-PROVIDER DimMember getData error, sourceId=" + knowledge.getSourceId(), e);
            throw new RuntimeException("Failed to load dim members via SourceTableDomain: sourceId=" + knowledge.getSourceId(), e);
        }
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        Objects.requireNonNull(context, "context");
        // Only null, not an empty list, triggers the fallback. An empty direct result is returned
        // as is and does not reach the SourceTableDomain path.
        List<KnowledgeData> direct = loadRecallDataDirect(context);
        if (direct != null) {
            return direct;
        }
        return loadRecallDataViaSourceTable(context);
    }

    private List<KnowledgeData> loadRecallDataDirect(RecallContext context) {
        IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
        if (factory == null) {
            return null;
        }
        try {
            IDataTableEngine engine = factory.create(dbExecutor);
            List<TableInfo> tableInfos = engine.getTableInfos(context.getTableId());
            if (tableInfos == null || tableInfos.isEmpty()) {
                return null;
            }
            // Defaults to the first table. With a non-blank sub-table name and several tables, the
            // first table whose name contains that name wins; for example, tables sales_east and
            // sales_west with sub-table west pick sales_west. If none matches, the first table
            // stays.
            TableInfo targetTable = tableInfos.get(0);
            String subTableName = context.getSubTableName();
            if (subTableName != null && !subTableName.trim().isEmpty() && tableInfos.size() > 1) {
                for (TableInfo tableInfo : tableInfos) {
                    if (tableInfo.getTableName() != null && tableInfo.getTableName().contains(subTableName)) {
                        targetTable = tableInfo;
                        break;
                    }
                }
            }

            // The cap comes from OnlineRecallDataSupport.limit, given the context and the tenant
            // max count.
            int limit = OnlineRecallDataSupport.limit(context,
                    SystemPropertyUtil.getTenantInt(ENV_EMBEDDING_MAX_COUNT, 10000));
            // Both identifiers are double-quoted after escaping, so a field named a"b becomes
            // "a""b". DISTINCT removes duplicate values in the database before LIMIT applies.
            String sql = String.format("SELECT DISTINCT \"%s\" FROM \"%s\" LIMIT %d",
                    escapeIdentifier(context.getFieldName()), escapeIdentifier(targetTable.getTableName()), limit);
            return engine.executeQuery(tableInfos, sql, rs -> {
                List<KnowledgeData> result = new ArrayList<KnowledgeData>();
                try {
                    // Stops once limit records are kept, even if the result set holds more rows.
                    // Values skipped by appendRecallData do not count toward the limit.
                    while (rs.next() && result.size() < limit) {
                        Object value = rs.getObject(1);
                        appendRecallData(context, result, value);
                    }
                } catch (SQLException e) {
                    // A read error mid-stream is only logged. The rows collected so far are still
                    // returned, so the fallback does not run for this error.
                    LogUtil.error("ABI-AI-PROVIDER DimMember getRecallData direct read error, fieldName="
                            + context.getFieldName(), e);
                }
                return OnlineRecallDataSupport.applyLimit(result, context);
            });
        } catch (Exception e) {
            // Any failure in creating the engine, listing tables or running the query returns
            // null, which sends getRecallData to the SourceTableDomain path.
            LogUtil.warn("ABI-AI-PROVIDER DimMember direct getRecallData failed, fallback to SourceTableDomain"
                    + ", tableId=" + context.getTableId()
                    + ", fieldName=" + context.getFieldName()
                    + ", error=" + e.getMessage());
            return null;
        }
    }

    /**
     * Doubles embedded double quotes so the name stays a single quoted identifier.
     */
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    private List<KnowledgeData> loadRecallDataViaSourceTable(RecallContext context) {
        try {
            SourceTableDomain sourceTableDomain = new SourceTableDomain(dbExecutor, null, UserContext.getCurrent());
            int limit = OnlineRecallDataSupport.limit(context,
                    SystemPropertyUtil.getTenantInt(ENV_EMBEDDING_MAX_COUNT, 10000));
            // Each returned row is a map whose value entry holds the member value.
            List<Map<String, Object>> values = sourceTableDomain.getFieldSuppliedByTableId(
                    context.getSubjectId(),
                    context.getTableId(),
                    context.getFieldName(),
                    limit
            );
            List<KnowledgeData> result = new ArrayList<KnowledgeData>();
            for (Map<String, Object> item : values) {
                appendRecallData(context, result, item.get("value"));
            }
            return OnlineRecallDataSupport.applyLimit(result, context);
        } catch (Exception e) {
            // Errors end the chain here: they are logged as warnings, and recall gets an empty
            // list instead of an exception.
            LogUtil.warn("ABI-AI-PROVIDER DimMember getRecallData error"
                    + ", subjectId=" + context.getSubjectId()
                    + ", tableId=" + context.getTableId()
                    + ", fieldName=" + context.getFieldName()
                    + ", error=" + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Shared by both recall paths. It ignores null values and values whose string form is empty;
     * otherwise it tags the text with a DIM_MEMBER source that carries the context's subject,
     * table, sub-table and field, with the text as recalled content.
     */
    private void appendRecallData(RecallContext context, List<KnowledgeData> result, Object value) {
        if (value == null || value.toString().isEmpty()) {
            return;
        }
        String content = value.toString();
        KnowledgeSource source = new KnowledgeSource();
        source.setSourceType(KnowledgeSourceType.DIM_MEMBER);
        source.setSubjectId(context.getSubjectId());
        source.setTableId(context.getTableId());
        source.setSubTableName(context.getSubTableName());
        source.setFieldName(context.getFieldName());
        source.setRecalledContent(content);
        result.add(OnlineRecallDataSupport.build(content, source, KnowledgeSourceType.DIM_MEMBER));
    }
}
