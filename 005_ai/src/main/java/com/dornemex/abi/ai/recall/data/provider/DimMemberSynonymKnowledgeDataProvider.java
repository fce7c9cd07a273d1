/*
 * Supplies dimension-member synonym words, each paired with its standard word, for embedding and
 * for recall. getData loads the synonym mappings keyed by the knowledge's source id and turns
 * every mapping into a NEW record whose content is the synonym word. getRecallData instead finds
 * fields matching the context's field name, subject, table and sub-table, loads the mappings for
 * each matched field id, and tags each non-empty synonym with a source derived from that field's
 * source.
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
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Provide dimension-member synonyms for embedding and recall use cases.
 */
public class DimMemberSynonymKnowledgeDataProvider implements KnowledgeDataProvider {

    private final IDBExecutor dbExecutor;

    public DimMemberSynonymKnowledgeDataProvider(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.DIM_MEMBER_SYNONYM;
    }

    @Override
    public List<KnowledgeData> getData(Knowledge knowledge) {
        Objects.requireNonNull(knowledge, "knowledge");

        LogUtil.info("ABI-AI-PROVIDER DimMemberSynonym getData start, knowledgeId=" + knowledge.getId() + ", sourceId=" + knowledge.getSourceId());

        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        // Step-1 load all dim-member synonym mappings for this field
        List<KnowledgeSourceDao.SynonymMapping> mappings =
                knowledgeSourceDao.loadDimMemberSynonymMappings(knowledge.getSourceId());
        LogUtil.info("ABI-AI-PROVIDER DimMemberSynonym getData loaded " + mappings.size() + " mappings");

        List<KnowledgeData> result = new ArrayList<KnowledgeData>();
        // Every mapping yields one record, with the mapping's standard word stored next to the
        // synonym content.
        for (KnowledgeSourceDao.SynonymMapping mapping : mappings) {
            // Step-2 build KnowledgeData for each synonym word
            KnowledgeData data = KnowledgeDataBuilder.build(knowledge.getId(), mapping.getSynonymWord());
            data.setStandardWord(mapping.getStandardWord());
            result.add(data);
        }

        LogUtil.info("ABI-AI-PROVIDER DimMemberSynonym getData completed, knowledgeId=" + knowledge.getId() + ", resultCount=" + result.size());
        return result;
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        Objects.requireNonNull(context, "context");
        // A missing or blank field name returns an empty list before any DAO call, since field
        // matching needs a name.
        if (context.getFieldName() == null || context.getFieldName().trim().isEmpty()) {
            return Collections.emptyList();
        }
        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        List<RecallItem> fields = knowledgeSourceDao.matchFieldByName(
                context.getFieldName(),
                context.getSubjectId(),
                context.getTableId(),
                context.getSubTableName()
        );
        List<KnowledgeData> result = new ArrayList<KnowledgeData>();
        // Issues one mapping query per matched field. Matches without a source or a field id are
        // skipped.
        for (RecallItem field : fields) {
            KnowledgeSource fieldSource = field.getSource();
            if (fieldSource == null || fieldSource.getFieldId() == null) {
                continue;
            }
            // The same DAO lookup that getData keys by the knowledge's source id is keyed here by
            // the field id.
            List<KnowledgeSourceDao.SynonymMapping> mappings =
                    knowledgeSourceDao.loadDimMemberSynonymMappings(fieldSource.getFieldId());
            for (KnowledgeSourceDao.SynonymMapping mapping : mappings) {
                if (mapping.getSynonymWord() == null || mapping.getSynonymWord().isEmpty()) {
                    continue;
                }
                // Each synonym gets a source built by OnlineRecallDataSupport.copySource with type
                // DIM_MEMBER_SYNONYM. Its source id is then set to the field id, and the synonym
                // becomes its recalled content.
                KnowledgeSource source = OnlineRecallDataSupport.copySource(fieldSource, KnowledgeSourceType.DIM_MEMBER_SYNONYM);
                source.setSourceId(fieldSource.getFieldId());
                source.setRecalledContent(mapping.getSynonymWord());
                KnowledgeData data = OnlineRecallDataSupport.build(
                        mapping.getSynonymWord(), source, KnowledgeSourceType.DIM_MEMBER_SYNONYM);
                data.setStandardWord(mapping.getStandardWord());
                result.add(data);
            }
        }
        // The limit is applied once to the combined records of all matched fields, not per field.
        return OnlineRecallDataSupport.applyLimit(result, context);
    }
}
