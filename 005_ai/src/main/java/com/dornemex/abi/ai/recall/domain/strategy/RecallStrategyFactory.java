/*
 * Builds the default list of recall strategies for a DB executor. The one-argument form creates
 * the DAOs and a file vectorizer, then passes them to the full form. The list returned holds a
 * single TFIDFRecallStrategy, built from the executor, and cannot be modified.
 */
package com.dornemex.abi.ai.recall.domain.strategy;

import com.dornemex.abi.ai.recall.dao.KnowledgeDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.vectorizer.FileKnowledgeDataVectorizer;
import com.dornemex.abi.common.dao.IDBExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RecallStrategyFactory {

    private RecallStrategyFactory() {
    }

    public static List<RecallStrategy> createDefault(IDBExecutor dbExecutor) {
        KnowledgeDao knowledgeDao = new KnowledgeDao(dbExecutor);
        KnowledgeSourceDao knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
        FileKnowledgeDataVectorizer fileExtractor = new FileKnowledgeDataVectorizer(dbExecutor);
        return createDefault(dbExecutor, knowledgeDao, knowledgeSourceDao, fileExtractor);
    }

    public static List<RecallStrategy> createDefault(IDBExecutor dbExecutor,
                                                     KnowledgeDao knowledgeDao,
                                                     KnowledgeSourceDao knowledgeSourceDao,
                                                     FileKnowledgeDataVectorizer fileExtractor) {
        // 目前只启用 TFIDF 关键词召回
        List<RecallStrategy> strategies = new ArrayList<RecallStrategy>(4);
        strategies.add(new TFIDFRecallStrategy(dbExecutor));
        // Callers get a read-only list, so calling add on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(strategies);
    }
}
