package com.dornemex.abi.ai.recall.data;

import com.dornemex.abi.ai.recall.data.vectorizer.DBKnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.data.vectorizer.FileKnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.enums.KnowledgeStorageType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.common.dao.IDBExecutor;

/**
 * Factory for creating appropriate KnowledgeDataVectorizer based on storage type.
 * Delegates to {@link DBKnowledgeDataVectorizer} or {@link FileKnowledgeDataVectorizer}
 * depending on the knowledge storage type.
 */
public class KnowledgeDataVectorizerFactory {

    /**
     * Create a KnowledgeDataVectorizer instance for the given knowledge.
     *
     * @param knowledge   The knowledge entity
     * @param dbExecutor  The database executor
     * @return            The appropriate KnowledgeDataVectorizer implementation
     */
    public static KnowledgeDataVectorizer getExtractor(Knowledge knowledge, IDBExecutor dbExecutor) {
        // Only FILE storage picks the file vectorizer. Any other value, including a null storage
        // type, falls to the DB vectorizer. knowledge must be non-null, and every call creates a
        // new instance.
        if (knowledge.getStorageType() == KnowledgeStorageType.FILE) {
            return new FileKnowledgeDataVectorizer(dbExecutor);
        }
        return new DBKnowledgeDataVectorizer(dbExecutor);
    }
}
