/*
 * Supplies global synonym words. getData loads the words mapped to a knowledge entry's source id.
 * getRecallData uses the context subject id as that key, builds one item per non-empty word with
 * its own recalled source, attaches each word's standard word, and then applies the candidate
 * limit.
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
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 全局同义词知识数据提供者
 */
public class GlobalSynonymKnowledgeDataProvider implements KnowledgeDataProvider {

    /**
     * 数据库执行器
     */
    private final com.dornemex.abi.common.dao.IDBExecutor dbExecutor;

    public GlobalSynonymKnowledgeDataProvider(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public KnowledgeSourceType getSourceType() {
        return KnowledgeSourceType.GLOBAL_SYNONYM;
    }

    /**
     * Tags every word with the knowledge id. The list is whatever the mapping holds for the source
     * id.
     */
    @Override
    public List<KnowledgeData> getData(Knowledge knowledge) {
        Objects.requireNonNull(knowledge, "knowledge");
        LogUtil.info("ABI-AI-PROVIDER GlobalSynonym getData start, knowledgeId=" + knowledge.getId()
                + ", sourceId=" + knowledge.getSourceId());
        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        List<String> words = knowledgeSourceDao.loadGlobalSynonymMappingWords(knowledge.getSourceId());
        LogUtil.info("ABI-AI-PROVIDER GlobalSynonym getData completed, knowledgeId=" + knowledge.getId()
                + ", wordCount=" + words.size());
        return KnowledgeDataBuilder.buildList(knowledge.getId(),words);
    }

    @Override
    public List<KnowledgeData> getRecallData(RecallContext context) {
        Objects.requireNonNull(context, "context");
        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        // The subject id is used as the mapping key here, where getData passes a knowledge source
        // id to the same method.
        List<String> words = knowledgeSourceDao.loadGlobalSynonymMappingWords(context.getSubjectId());
        // A null or empty word list returns at once, skipping the standard-word lookups.
        if (words == null || words.isEmpty()) {
            return Collections.emptyList();
        }
        List<KnowledgeData> result = new ArrayList<>();
        for (String word : words) {
            if (word == null || word.isEmpty()) {
                continue;
            }
            KnowledgeSource source = new KnowledgeSource();
            source.setSourceType(KnowledgeSourceType.GLOBAL_SYNONYM);
            // Source id and subject id both carry the subject id, since global synonyms are not
            // tied to a table or field.
            source.setSourceId(context.getSubjectId());
            source.setSubjectId(context.getSubjectId());
            source.setRecalledContent(word);
            KnowledgeData data = OnlineRecallDataSupport.build(word, source, KnowledgeSourceType.GLOBAL_SYNONYM);
            // Runs one standard-word lookup per word, including words later cut off by the limit
            // below.
            data.setStandardWord(knowledgeSourceDao.lookupStandardWord(
                    KnowledgeSourceType.GLOBAL_SYNONYM, context.getSubjectId(), word));
            result.add(data);
        }
        return OnlineRecallDataSupport.applyLimit(result, context);
    }

}
