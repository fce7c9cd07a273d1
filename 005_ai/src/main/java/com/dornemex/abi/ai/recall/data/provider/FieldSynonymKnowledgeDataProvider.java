/*
 * Supplies field-synonym words. getData returns the synonym words mapped to a knowledge entry's
 * source id, tagged with the knowledge id. getRecallData first picks candidate fields: those
 * matching the context field name, or else all AI-enabled fields of the context table. It then
 * emits one item per non-empty synonym of each field, with the field name as the standard word,
 * and finally applies the candidate limit. A new KnowledgeSourceDao is created on each call.
 */
package com.dornemex.abi.ai.recall.data.provider;

import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.KnowledgeDataBuilder;
import com.dornemex.abi.ai.recall.data.KnowledgeDataProvider;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 字段同义词知识数据提供者
 */
public class FieldSynonymKnowledgeDataProvider implements KnowledgeDataProvider {
    /**
     * 数据库执行器
     */
    private final com.dornemex.abi.common.dao.IDBExecutor dbExecutor;

    public FieldSynonymKnowledgeDataProvider(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.FIELD_SYNONYM;
    }

    /**
     * The source id of the knowledge entry is the key of the synonym mapping.
     */
    @Override
    public List<KnowledgeData> getData(Knowledge knowledge) {
        Objects.requireNonNull(knowledge, "knowledge");
        LogUtil.info("ABI-AI-PROVIDER FieldSynonym getData start, knowledgeId=" + knowledge.getId()
                + ", sourceId=" + knowledge.getSourceId());
        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        List<String> words = knowledgeSourceDao.loadFieldSynonymMappingWords(knowledge.getSourceId());
        LogUtil.info("ABI-AI-PROVIDER FieldSynonym getData completed, knowledgeId=" + knowledge.getId()
                + ", wordCount=" + words.size());
        return KnowledgeDataBuilder.buildList(knowledge.getId(),words);
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        Objects.requireNonNull(context, "context");
        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        List<KnowledgeSource> fields = loadFieldSources(context, knowledgeSourceDao);
        List<KnowledgeData> result = new ArrayList<>();
        for (KnowledgeSource fieldSource : fields) {
            // Synonyms are looked up by field id, so sources without one cannot contribute.
            if (fieldSource == null || fieldSource.getFieldId() == null) {
                continue;
            }
            // Issues one synonym query per candidate field.
            for (String word : knowledgeSourceDao.loadFieldSynonymMappingWords(fieldSource.getFieldId())) {
                if (word == null || word.isEmpty()) {
                    continue;
                }
                // Each word gets its own copy, so setting the source id and recalled content does
                // not alter the shared field source.
                KnowledgeSource source = OnlineRecallDataSupport.copySource(
                        fieldSource, KnowledgeSourceType.FIELD_SYNONYM);
                // The field id becomes the source id, so each recalled synonym points back to its
                // field.
                source.setSourceId(fieldSource.getFieldId());
                source.setRecalledContent(word);
                KnowledgeData data = OnlineRecallDataSupport.build(word, source, KnowledgeSourceType.FIELD_SYNONYM);
                // The field name serves as the standard word the synonym maps to.
                data.setStandardWord(fieldSource.getFieldName());
                result.add(data);
            }
        }
        return OnlineRecallDataSupport.applyLimit(result, context);
    }

    /**
     * A null or whitespace-only field name means "all AI-enabled fields of the table". Otherwise
     * the untrimmed name is matched within the subject, table and sub-table. Matches without a
     * source are dropped.
     */
    private List<KnowledgeSource> loadFieldSources(RecallContext context,
                                                   KnowledgeSourceDao knowledgeSourceDao) {
        if (context.getFieldName() != null && !context.getFieldName().trim().isEmpty()) {
            List<KnowledgeSource> result = new ArrayList<>();
            knowledgeSourceDao.matchFieldByName(context.getFieldName(), context.getSubjectId(),
                    context.getTableId(), context.getSubTableName()).forEach(item -> {
                if (item != null && item.getSource() != null) {
                    result.add(item.getSource());
                }
            });
            return result;
        }
        return knowledgeSourceDao.queryAIEnabledFieldSourcesByTable(
                context.getSubjectId(), context.getTableId(), context.getSubTableName());
    }

}
