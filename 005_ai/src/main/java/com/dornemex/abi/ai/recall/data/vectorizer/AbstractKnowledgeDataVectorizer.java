/*
 * Shared base for the knowledge vectorizers. The constructor builds the knowledge and
 * knowledge-source DAOs on one DB executor. Subclasses use the helpers to turn an entry into a
 * Chunk tagged with its knowledge ID and source type code, to embed a batch of texts and store the
 * vectors, and to drop vectors whose IDs an extraction marked as deleted. The embedding and vector
 * store services are fetched from their factories on each call, not held in fields.
 */
package com.dornemex.abi.ai.recall.data.vectorizer;

import com.dornemex.abi.ai.recall.dao.KnowledgeDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.KnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.model.ExtractData;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.vector.embedding.EmbeddingFactory;
import com.dornemex.abi.ai.vector.embedding.EmbeddingService;
import com.dornemex.abi.ai.vector.entity.Chunk;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;
import com.dornemex.abi.ai.vector.entity.VectorChunk;
import com.dornemex.abi.ai.vector.vdb.VDBService;
import com.dornemex.abi.ai.vector.vdb.VDBServiceFactory;
import com.dornemex.abi.common.dao.IDBExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识数据向量化抽象基类
 * <p>
 * 提供所有向量化实现共用的：
 * <ul>
 *   <li>Chunk 构建（{@link #buildChunk}）</li>
 *   <li>Embedding + VDB 存储（{@link #embedAndStore}）</li>
 *   <li>过期向量删除（{@link #deleteExpiredVectors}）</li>
 *   <li>两个核心 DAO（知识、知识源）</li>
 * </ul>
 */
public abstract class AbstractKnowledgeDataVectorizer implements KnowledgeDataVectorizer {

    protected final IDBExecutor dbExecutor;
    protected final KnowledgeDao knowledgeDao;
    protected final KnowledgeSourceDao knowledgeSourceDao;

    /**
     * Both DAOs are built on the same executor that subclasses keep in dbExecutor, so all of them
     * run through one database access path.
     */
    protected AbstractKnowledgeDataVectorizer(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        this.knowledgeDao = new KnowledgeDao(dbExecutor);
        this.knowledgeSourceDao = new KnowledgeSourceDao(dbExecutor);
    }

    /**
     * 构建文档块对象。
     *
     * @param knowledge   知识系统的业务实体信息
     * @param chunkId     数据ID
     * @param content     文档块的文本描述
     * @return 文档块对象
     */
    protected Chunk buildChunk(Knowledge knowledge, String chunkId, String content) {
        Chunk chunk = new Chunk();
        chunk.setId(chunkId);
        chunk.setKnowledgeId(knowledge.getId());
        chunk.setContent(content);
        // The source type code becomes the chunk filter, so stored vectors can be narrowed by
        // knowledge source type.
        chunk.setFilter(knowledge.getSourceType().getCodeStr());
        return chunk;
    }

    /**
     * 对文本进行向量化，并存储到向量数据库。
     *
     * @param chunks  文档块列表
     * @param texts   文本列表
     * @throws Exception 向量化、存入VDB异常
     */
    protected void embedAndStore(List<Chunk> chunks, List<String> texts) throws Exception {
        EmbeddingService embeddingService = EmbeddingFactory.getEmbeddingService();
        // Chunks and texts must be parallel lists of equal length: for chunks [a, b] and texts
        // ["x", "y"], a gets the vector of "x" and b that of "y". If fewer vectors come back than
        // chunks, embeddings.get(i) throws.
        List<EmbeddingVector> embeddings = embeddingService.batchEmbed(texts);

        List<VectorChunk> vectorChunks = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) {
            vectorChunks.add(VectorChunk.asVector(chunks.get(i), embeddings.get(i).getVector()));
        }

        // Storing begins only after every text has been embedded, so a failure while embedding
        // stores nothing.
        VDBService vdbService = VDBServiceFactory.getVdbService();
        vdbService.storeBatch(vectorChunks);
    }

    /**
     * 删除已过期的向量。
     *
     * @param extractData 抽取到的数据
     */
    protected void deleteExpiredVectors(ExtractData extractData) {
        // The vector store is not touched when nothing is deleted. getDeletedIds must not be null
        // here.
        if (!extractData.getDeletedIds().isEmpty()) {
            VDBService vdbService = VDBServiceFactory.getVdbService();
            vdbService.delete(extractData.getDeletedIds());
        }
    }
}
