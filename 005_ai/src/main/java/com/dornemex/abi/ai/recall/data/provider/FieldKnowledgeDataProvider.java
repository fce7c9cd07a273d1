/*
 * Turns a field knowledge entry into its display text, which is the property alias or else the
 * property name, by loading the source-table model of the entry's subject and table. getData
 * resolves the entry's source through KnowledgeSourceDao and then looks up the property whose name
 * equals the source field name. getRecallData instead emits one recall item per property,
 * optionally narrowed to one field name. Both paths share getSourceTableBox, which caches loaded
 * models on this instance, so later calls for the same subject and table reuse the model without
 * reloading it.
 */
package com.dornemex.abi.ai.recall.data.provider;

import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.KnowledgeDataBuilder;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 字段知识数据提供者
 * <p>
 * 解析知识指向的字段，并从源表模型中获取字段名
 */
public class FieldKnowledgeDataProvider implements KnowledgeDataProvider {
    /**
     * 数据库执行器
     */
    private final IDBExecutor dbExecutor;
    /**
     * 按主题、表缓存源表模型
     */
    private final Map<String,SourceTableBox> sourceTableBoxCache = new HashMap<>();

    public FieldKnowledgeDataProvider(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.FIELD;
    }

    /**
     * Returns at most one item, tagged with the knowledge id. An empty list means the source could
     * not be resolved or the field is absent from the table model.
     */
    @Override
    public List<KnowledgeData> getData(Knowledge knowledge) {
        Objects.requireNonNull(knowledge, "knowledge");
        LogUtil.info("ABI-AI-PROVIDER Field getData start, knowledgeId=" + knowledge.getId()
                + ", sourceId=" + knowledge.getSourceId());

        try {
            KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
            // The stored source supplies the subject, table and field name needed to locate the
            // table model.
            KnowledgeSource source = knowledgeSourceDao.resolve(knowledge.getSourceType(), knowledge.getSourceId());
            if (source == null) {
                LogUtil.warn("ABI-AI-PROVIDER Field getData failed to resolve source, sourceId=" + knowledge.getSourceId());
                return Collections.emptyList();
            }
            LogUtil.info("ABI-AI-PROVIDER Field getData resolved source, subjectId=" + source.getSubjectId()
                    + ", tableId=" + source.getTableId() + ", fieldName=" + source.getFieldName());
            String fieldName = resolveFieldNameFromSourceTable(source);
            if (fieldName == null) {
                LogUtil.info("ABI-AI-PROVIDER Field getData fieldName not found in source table model"
                        + ", sourceId=" + knowledge.getSourceId());
                return Collections.emptyList();
            }
            LogUtil.info("ABI-AI-PROVIDER Field getData completed, knowledgeId=" + knowledge.getId()
                    + ", fieldName=" + fieldName);
            // The knowledge id is kept on the result, unlike online recall items, which are built
            // with a null id.
            return Collections.singletonList(KnowledgeDataBuilder.build(knowledge.getId(),fieldName));
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged. Only checked exceptions, such as those
            // declared by the model loading, are logged and wrapped below.
            throw e;
        } catch (Exception e) {
            LogUtil.error("ABI-AI-PROVIDER Field getData error, sourceId=" + knowledge.getSourceId(), e);
            throw new RuntimeException("Failed to load field name via SourceTableDomain: sourceId="
                    + knowledge.getSourceId(), e);
        }
    }

    /**
     * Unlike getData, this path never throws past the null check. Any failure is logged as a
     * warning and yields an empty list.
     */
    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        Objects.requireNonNull(context, "context");
        try {
            SourceTableBox box = getSourceTableBox(context.getSubjectId(), context.getTableId());
            // A missing model, entity or property list counts as no data, not as an error.
            if (box == null || box.getEntity() == null || box.getEntity().getProperties() == null) {
                return Collections.emptyList();
            }
            List<KnowledgeData> result = new ArrayList<>();
            for (Property prop : box.getEntity().getProperties()) {
                // A null context field name keeps every property. Otherwise only the property
                // whose name equals it exactly (case-sensitive) is kept.
                if (context.getFieldName() != null && !context.getFieldName().equals(prop.getName())) {
                    continue;
                }
                // The alias wins even when it is empty, in which case the check below skips the
                // property rather than falling back to the name. For example, alias "" with name
                // "amt" is skipped.
                String content = prop.getAlias() != null ? prop.getAlias() : prop.getName();
                if (content == null || content.isEmpty()) {
                    continue;
                }
                KnowledgeSource source = new KnowledgeSource();
                source.setSourceType(KnowledgeSourceType.FIELD);
                source.setSubjectId(context.getSubjectId());
                source.setTableId(context.getTableId());
                source.setSubTableName(context.getSubTableName());
                source.setFieldName(prop.getName());
                // Stores the numeric code of the mapped field type as text.
                source.setFieldType(String.valueOf(FieldType.mapFieldType(prop.getOutputDataType()).getCode()));
                source.setRecalledContent(content);
                // build copies this source, so the object created here is not shared with the
                // result.
                result.add(OnlineRecallDataSupport.build(content, source, KnowledgeSourceType.FIELD));
            }
            // The candidate limit is applied after the whole property list has been walked.
            return OnlineRecallDataSupport.applyLimit(result, context);
        } catch (Exception e) {
            LogUtil.warn("ABI-AI-PROVIDER Field getRecallData error"
                    + ", subjectId=" + context.getSubjectId()
                    + ", tableId=" + context.getTableId()
                    + ", error=" + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Returns the alias, or else the name, of the first property whose name equals the source
     * field name. It returns null when the source has no field name, the model or its properties
     * are missing, or nothing matches.
     */
    private String resolveFieldNameFromSourceTable(KnowledgeSource source) throws Exception {
        SourceTableBox box = getSourceTableBox(source.getSubjectId(), source.getTableId());
        if (box == null) {
            return null;
        }

        AbstractEntity entity = box.getEntity();
        if (entity == null || entity.getProperties() == null) {
            return null;
        }

        for (Property prop : entity.getProperties()) {
            if (source.getFieldName() != null && source.getFieldName().equals(prop.getName())) {
                return prop.getAlias() != null ? prop.getAlias() : prop.getName();
            }
        }
        return null;
    }

    /**
     * Cache key is subject and table joined by "|". For example, "s1" and "t2" give "s1|t2".
     */
    private SourceTableBox getSourceTableBox(String subjectId, String tableId) throws Exception {
        String cacheKey = subjectId + "|" + tableId;
        SourceTableBox box = sourceTableBoxCache.get(cacheKey);
        if (box != null) {
            return box;
        }
        // A new domain bound to the current user context is created only on a cache miss.
        SourceTableDomain sourceTableDomain = new SourceTableDomain(dbExecutor, null, UserContext.getCurrent());
        box = sourceTableDomain.loadSourceTableModel(subjectId, tableId);
        // Only non-null models are cached, so a table whose model is not found is queried again on
        // every call.
        if (box != null) {
            sourceTableBoxCache.put(cacheKey, box);
        }
        return box;
    }

}
