package com.dornemex.abi.ai.recall.domain.strategy;

import com.dornemex.abi.ai.recall.dao.KnowledgeDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.vectorizer.FileKnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.vector.embedding.EmbeddingFactory;
import com.dornemex.abi.ai.vector.embedding.EmbeddingService;
import com.dornemex.abi.ai.vector.entity.Chunk;
import com.dornemex.abi.ai.vector.entity.EmbeddingVector;
import com.dornemex.abi.ai.vector.entity.VectorQuery;
import com.dornemex.abi.ai.vector.entity.VectorResult;
import com.dornemex.abi.ai.vector.vdb.VDBService;
import com.dornemex.abi.ai.vector.vdb.VDBServiceFactory;
import com.dornemex.abi.common.session.IGlobalSession;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.util.LogUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Vector recall strategy.
 *
 * Performs vector similarity search against the vector database
 * and resolves results through KnowledgeSourceDao to produce RecallItem.
 *
 * Query types are resolved to KnowledgeSourceType internally,
 * and knowledge IDs are obtained per source type from KnowledgeDao.
 */
public class VectorRecallStrategy implements RecallStrategy {

    private static final int DEFAULT_TOP_K = 10;
    private static final String EMBEDDING_CACHE_KEY_PREFIX = "abi:ai:embedding:";
    private static final int EMBEDDING_CACHE_TTL_SECONDS = 1800; // 30 minutes

    private final KnowledgeDao knowledgeDao;
    private final KnowledgeSourceDao knowledgeSourceDao;
    private final FileKnowledgeDataVectorizer fileExtractor;

    public VectorRecallStrategy(KnowledgeDao knowledgeDao, KnowledgeSourceDao knowledgeSourceDao,
                                FileKnowledgeDataVectorizer fileExtractor) {
        this.knowledgeDao = knowledgeDao;
        this.knowledgeSourceDao = knowledgeSourceDao;
        this.fileExtractor = fileExtractor;
    }

    @Override
    public RecallStrategyType getType() {
        return RecallStrategyType.VECTOR;
    }

    @Override
    public List<RecallItem> recall(RecallContext context) {
        // Step 1: Merge and deduplicate sourceTypes from all queryTypes
        Set<KnowledgeSourceType> mergedSourceTypes = mergeSourceTypes(context.getQueryTypes());

        // Step 2: Get all knowledge IDs that match the filter conditions
        List<String> knowledgeIds = resolveKnowledgeIds(
            context, mergedSourceTypes
        );

        // Returning here skips the embedding call and the vector search entirely. An empty
        // queryTypes list produces no source types and always ends here.
        if (knowledgeIds.isEmpty()) {
            return Collections.emptyList();
        }

        // Step 3: Single vector search with all filters
        List<VectorResult> vectorResults = executeVectorSearch(
            knowledgeIds, mergedSourceTypes, context.getQuery(), context.getTopK()
        );

        // Step 4: Build recall results
        List<RecallItem> results = buildRecallResults(vectorResults);

        // Step 5: Supplement global synonym recall if applicable
        supplementGlobalSynonymRecall(
            results, context.getSubjectId(), context.getTableId(),
            context.getSubTableName(), context.getQueryTypes()
        );

        return results;
    }

    // ---- Step 1: Merge sourceTypes from queryTypes ----

    /**
     * Merges sourceTypes from all query types, deduplicates them.
     */
    private Set<KnowledgeSourceType> mergeSourceTypes(List<RecallQueryType> queryTypes) {
        // EnumSet removes duplicates across query types and iterates in enum declaration order.
        // This keeps the filter list order stable.
        Set<KnowledgeSourceType> merged = EnumSet.noneOf(KnowledgeSourceType.class);
        for (RecallQueryType queryType : queryTypes) {
            merged.addAll(queryType.getSourceTypes());
        }
        return merged;
    }

    /**
     * Executes vector search using knowledge IDs and filters from all merged sourceTypes.
     */
    private List<VectorResult> executeVectorSearch(List<String> knowledgeIds,
                                                   Set<KnowledgeSourceType> sourceTypes,
                                                   String query, int topK) {
        List<String> filters = resolveFilters(sourceTypes);

        EmbeddingService embeddingService = EmbeddingFactory.getEmbeddingService();
        List<Float> vector = loadEmbeddingWithCache(embeddingService, query);

        VectorQuery vectorQuery = new VectorQuery();
        vectorQuery.setKnowledgeIds(knowledgeIds);
        vectorQuery.setQueryVector(vector);
        vectorQuery.setFilters(filters);
        // Zero or a negative topK falls back to DEFAULT_TOP_K (10).
        vectorQuery.setTopK(topK > 0 ? topK : DEFAULT_TOP_K);

        VDBService vdbService = VDBServiceFactory.getVdbService();
        return vdbService.search(vectorQuery);
    }

    // ---- Embedding Cache ----

    /**
     * Loads embedding from the global session cache. On cache miss, computes via embeddingService
     * and writes back to cache.
     * <p>
     * The cache key includes the model type so that switching models automatically
     * produces different cache entries.
     *
     * @param embeddingService the embedding service (provides model type and compute)
     * @param query            the query string to embed
     * @return the embedding vector
     */
    private List<Float> loadEmbeddingWithCache(EmbeddingService embeddingService, String query) {
        String modelType = embeddingService.getModelType();
        // The key is the prefix, the model type, a colon and the hex digest. For example,
        // "abi:ai:embedding:" + modelType + ":" followed by 32 hex chars. A changed model gives a
        // different key rather than reusing vectors from the old model.
        String cacheKey = EMBEDDING_CACHE_KEY_PREFIX + modelType + ":" + md5(query);

        // Try cache
        try {
            // Read failures are only logged, so an unavailable session store falls through to
            // computing the embedding. A failure from embed itself is not caught and propagates to
            // the caller.
            IGlobalSession session = SessionUtil.getGlobalSessionImpl();
            byte[] cached = session.getByteData(cacheKey);
            // An empty entry counts as a miss. An empty vector written back would therefore be
            // recomputed on every call.
            if (cached != null && cached.length > 0) {
                return bytesToFloatList(cached);
            }
        } catch (Exception e) {
            LogUtil.warn("Embedding cache read failed, query=" + query + ", error=" + e.getMessage());
        }

        // Cache miss → compute embedding
        EmbeddingVector embedding = embeddingService.embed(query);
        List<Float> vector = embedding.getVector();

        // Write back to cache
        try {
            byte[] bytes = floatListToBytes(vector);
            // Entries expire after EMBEDDING_CACHE_TTL_SECONDS (1800 s). A write failure is logged
            // and the freshly computed vector is still returned.
            SessionUtil.getGlobalSessionImpl().setBytesData(cacheKey, bytes, EMBEDDING_CACHE_TTL_SECONDS);
        } catch (Exception e) {
            LogUtil.warn("Embedding cache write failed, query=" + query + ", error=" + e.getMessage());
        }

        return vector;
    }

    /**
     * Serializes a float list to bytes (4 bytes per float, ByteBuffer default).
     */
    static byte[] floatListToBytes(List<Float> floats) {
        // Exactly 4 bytes per float, so a 1024-dimension vector is stored as 4096 bytes. The array
        // is returned without a header or length prefix.
        ByteBuffer buffer = ByteBuffer.allocate(floats.size() * Float.BYTES);
        for (float f : floats) {
            buffer.putFloat(f);
        }
        return buffer.array();
    }

    /**
     * Deserializes bytes back to a float list.
     */
    static List<Float> bytesToFloatList(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Any trailing bytes short of a full float are dropped. For example, 13 bytes yield 3
        // floats. Both directions use ByteBuffer's default big-endian order, so cached bytes
        // decode back to the same vector.
        int count = bytes.length / Float.BYTES;
        List<Float> floats = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            floats.add(buffer.getFloat());
        }
        return floats;
    }

    /**
     * MD5-hashes a string for use as cache key suffix.
     */
    private static String md5(String input) {
        // If MD5 or UTF-8 is unavailable, the suffix falls back to String.hashCode. Distinct
        // queries with equal hash codes would then share one cache entry.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Masking with 0xff gives each byte two lowercase hex digits, for example -1
                // becomes "ff". The digest is 16 bytes, so the suffix is 32 chars.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Fallback: use the input's hash code if MD5 fails
            return String.valueOf(input.hashCode());
        }
    }

    // ---- Step 2: Resolve Knowledge IDs ----

    /**
     * Resolves all knowledge IDs matching the filter conditions.
     */
    private List<String> resolveKnowledgeIds(RecallContext context,
                                             Set<KnowledgeSourceType> sourceTypes) {
        // Deduplicate knowledge IDs across all source types
        Set<String> ids = new HashSet<>();
        for (KnowledgeSourceType type : sourceTypes) {
            ids.addAll(getKnowledgeIdsBySubjectAndType(context, type));
        }
        // The HashSet removes duplicate IDs across source types. The resulting order is not stable
        // between calls.
        return new ArrayList<>(ids);
    }

    /**
     * Queries knowledge IDs for a given sourceType.
     * GLOBAL_SYNONYM: query by subjectId only (no tableId/subTableName/fieldName).
     * All others: query by subjectId + sourceType + tableId + subTableName + fieldName.
     */
    private List<String> getKnowledgeIdsBySubjectAndType(RecallContext context,
                                                         KnowledgeSourceType type) {
        List<Knowledge> list;
        if (type == KnowledgeSourceType.GLOBAL_SYNONYM) {
            Knowledge knowledge = knowledgeDao.findGlobalSynonymBySubject(context.getSubjectId());
            // At most one global synonym knowledge exists per subject in this lookup. A null
            // result contributes no IDs, so the type adds nothing rather than failing.
            list = knowledge != null ? Collections.singletonList(knowledge) : Collections.emptyList();
        } else {
            list = knowledgeDao.listBySubjectAndSourceType(
                context.getSubjectId(), type,
                context.getTableId(), context.getSubTableName(), context.getFieldName());
        }
        List<String> ids = new ArrayList<>();
        for (Knowledge k : list) {
            ids.add(k.getId());
        }
        return ids;
    }

    // ---- Step 3: Resolve Filters ----

    /**
     * Builds the filter list (sourceType code list) from the given source types.
     */
    private List<String> resolveFilters(Set<KnowledgeSourceType> sourceTypes) {
        List<String> filters = new ArrayList<>();
        for (KnowledgeSourceType type : sourceTypes) {
            filters.add(type.getCodeStr());
        }
        return filters;
    }

    // ---- Step 4: Build Results ----

    /**
     * Converts vector results to recall results.
     */
    private List<RecallItem> buildRecallResults(List<VectorResult> vectorResults) {
        List<RecallItem> results = new ArrayList<>();
        for (VectorResult vr : vectorResults) {
            RecallItem result = toRecallResult(vr);
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Converts a single VectorResult to RecallItem.
     *
     * <p>Resolution path:
     * <ol>
     *   <li>{@code knowledgeDao.findById(knowledgeId)} → sourceType + sourceId</li>
     *   <li>{@code knowledgeSourceDao.resolve(sourceType, sourceId)} → KnowledgeSource source info</li>
     *   <li>recalledContent is set to the chunk content</li>
     *   <li>Synonym types → content replaced by the standard word when found</li>
     * </ol>
     */
    private RecallItem toRecallResult(VectorResult vectorResult) {
        Chunk chunk = vectorResult.getChunk();

        // 1. 根据 knowledgeId 从 Knowledge 表获取 sourceType + sourceId
        Knowledge knowledge = knowledgeDao.findById(chunk.getKnowledgeId());
        // Chunks whose knowledge or source no longer resolves are dropped from the results instead
        // of failing the whole recall.
        if (knowledge == null) {
            LogUtil.warn("Knowledge not found for knowledgeId: " + chunk.getKnowledgeId());
            return null;
        }

        // 2. 根据 sourceType + sourceId 解析为 KnowledgeSource source 信息
        KnowledgeSource source = knowledgeSourceDao.resolve(knowledge.getSourceType(), knowledge.getSourceId());
        if (source == null) {
            LogUtil.warn("KnowledgeSource resolve returned null: sourceType="
                + knowledge.getSourceType() + ", sourceId=" + knowledge.getSourceId());
            return null;
        }

        // 3. 构建 RecallItem，score 使用向量检索相似度分数
        RecallItem result = new RecallItem();
        result.setContent(chunk.getContent());
        result.setSource(source);
        // The score is the similarity returned by the vector search. Supplemented matches instead
        // use a fixed 1.0.
        result.setScore(vectorResult.getScore());
        result.setRecallType(RecallStrategyType.VECTOR);

        // 设置 recalledContent
        source.setRecalledContent(chunk.getContent());
        resolveStandardWord(result, chunk, knowledge);

        return result;
    }

    // ---- Step 4a: Synonym Standard Word Resolution ----

    /**
     * Resolves standard words for all synonym types.
     *
     * <ul>
     *   <li>DIM_MEMBER_SYNONYM: chunk.getExtend() is already the standard word (no extra lookup)</li>
     *   <li>FIELD_SYNONYM / GLOBAL_SYNONYM: lookup via KnowledgeSourceDao</li>
     *   <li>Non-synonym types: unchanged (content = recalled value)</li>
     * </ul>
     */
    private void resolveStandardWord(RecallItem result, Chunk chunk, Knowledge knowledge) {
        KnowledgeSourceType sourceType = knowledge.getSourceType();
        String standardWord = null;

        if (sourceType == KnowledgeSourceType.DIM_MEMBER_SYNONYM) {
            // chunk.getExtend() is already the standard word (dimMemberValue)
            standardWord = chunk.getExtend();
        } else if (sourceType == KnowledgeSourceType.FIELD_SYNONYM
            || sourceType == KnowledgeSourceType.GLOBAL_SYNONYM) {
            standardWord = knowledgeSourceDao.lookupStandardWord(
                sourceType, knowledge.getSourceId(), chunk.getContent());
        }

        // A null or empty standard word leaves the chunk content as the item content. Non-synonym
        // types always take this path.
        if (standardWord != null && !standardWord.isEmpty()) {
            result.setContent(standardWord);
        }
    }

    // ---- Global Synonym Supplement ----

    /**
     * Supplements vector recall results with field/member recall when global synonym
     * results are in the result set and corresponding query types are requested.
     *
     * <ul>
     *   <li>If result contains GLOBAL_SYNONYM + queryTypes contain field types →
     *       match fields by the looked-up standard word</li>
     *   <li>If result contains GLOBAL_SYNONYM + queryTypes contain DIMENSION_MEMBER →
     *       match the standard word against the member values of DIM_MEMBER knowledge</li>
     * </ul>
     *
     * @param results       list of currently recalled results (appended in place)
     * @param subjectId     the subject ID
     * @param tableId       the table ID
     * @param subTableName  the sub-table name
     * @param queryTypes    the query types requested by the caller
     */
    private void supplementGlobalSynonymRecall(List<RecallItem> results, String subjectId,
                                                String tableId, String subTableName,
                                                List<RecallQueryType> queryTypes) {
        boolean matchField = containsFieldType(queryTypes);
        boolean matchDimMember = containsDimMemberType(queryTypes);

        // Supplementing only happens when field or member types are requested. ALL counts as both.
        if (!matchField && !matchDimMember) {
            return;
        }

        // Matches are gathered separately and appended after the loop. Adding to results while
        // iterating it would throw ConcurrentModificationException, and the added items are never
        // re-scanned.
        List<RecallItem> supplemented = new ArrayList<>();
        for (RecallItem result : results) {
            if (!isGlobalSynonymResult(result)) {
                continue;
            }
            // This is a second lookup with the raw recalled text, because result content may
            // already hold the standard word. Each global-synonym result adds its own matches, so
            // two results sharing a standard word contribute the same matches twice.
            String standardWord = knowledgeSourceDao.lookupStandardWord(
                KnowledgeSourceType.GLOBAL_SYNONYM,
                result.getSource().getSourceId(),
                result.getSource().getRecalledContent());
            if (standardWord == null || standardWord.isEmpty()) {
                continue;
            }
            if (matchField) {
                supplemented.addAll(matchByField(standardWord, subjectId, tableId, subTableName));
            }
            if (matchDimMember) {
                supplemented.addAll(matchByDimMember(standardWord, subjectId, tableId, subTableName));
            }
        }
        results.addAll(supplemented);
    }

    private boolean containsFieldType(List<RecallQueryType> queryTypes) {
        for (RecallQueryType qt : queryTypes) {
            if (qt == RecallQueryType.DIMENSION_FIELD
                || qt == RecallQueryType.MEASURE_FIELD
                || qt == RecallQueryType.ALL) {
                return true;
            }
        }
        return false;
    }

    private boolean containsDimMemberType(List<RecallQueryType> queryTypes) {
        for (RecallQueryType qt : queryTypes) {
            if (qt == RecallQueryType.DIMENSION_MEMBER
                || qt == RecallQueryType.ALL) {
                return true;
            }
        }
        return false;
    }

    private boolean isGlobalSynonymResult(RecallItem result) {
        // A null source is treated as a non-synonym result rather than raising an exception.
        return result.getSource() != null
            && result.getSource().getSourceType() == KnowledgeSourceType.GLOBAL_SYNONYM;
    }

    private List<RecallItem> matchByField(String standardWord, String subjectId,
                                          String tableId, String subTableName) {
        try {
            // Any failure yields an empty list, so a failing field match never removes results
            // already recalled.
            return knowledgeSourceDao.matchFieldByName(standardWord, subjectId, tableId, subTableName);
        } catch (Exception e) {
            LogUtil.error("Failed to match field by name: standardWord=" + standardWord, e);
            return Collections.emptyList();
        }
    }

    /**
     * 通过维度成员值匹配补充召回。
     *
     * <p>流程：遍历 DIM_MEMBER 知识，
     * 扫描每个文件的成员值，找到与 standardWord 匹配的成员，
     * 再通过 KnowledgeSourceDao 获取维度+成员信息构建 RecallItem。
     */
    private List<RecallItem> matchByDimMember(String standardWord, String subjectId,
                                              String tableId, String subTableName) {
        // Exceptions are swallowed here so that one failing member lookup leaves the vector
        // results intact.
        try {
            return matchDimMemberByValue(standardWord, subjectId, tableId, subTableName);
        } catch (Exception e) {
            LogUtil.error("Failed to match dim member by value: standardWord=" + standardWord, e);
            return Collections.emptyList();
        }
    }

    /**
     * 通过成员 CSV 内容匹配 dimMemberValue。
     */
    private List<RecallItem> matchDimMemberByValue(String standardWord, String subjectId,
                                                   String tableId, String subTableName) {
        List<RecallItem> matches = new ArrayList<>();
        // Unlike step 2, this query passes no field name.
        List<Knowledge> dimMemberKnowledges = knowledgeDao.listBySubjectAndSourceType(
            subjectId, KnowledgeSourceType.DIM_MEMBER, tableId, subTableName);

        for (Knowledge kd : dimMemberKnowledges) {
            RecallItem match = matchSingleDimMember(kd, standardWord);
            if (match != null) {
                matches.add(match);
            }
        }
        return matches;
    }

    /**
     * 在单个成员 CSV 文件中查找与 standardWord 匹配的成员值。
     * 匹配后通过 KnowledgeSourceDao 获取维度+成员信息。
     */
    private RecallItem matchSingleDimMember(Knowledge kd, String standardWord) {
        try {
            List<KnowledgeData> entries = fileExtractor.readEntries(kd);
            for (KnowledgeData entry : entries) {
                // Matching is exact and case-sensitive on the entry content. The first equal entry
                // ends the scan of this file.
                if (standardWord.equals(entry.getContent())) {
                    KnowledgeSource source = knowledgeSourceDao.resolve(
                        kd.getSourceType(), kd.getSourceId());
                    if (source != null) {
                        RecallItem result = new RecallItem();
                        result.setContent(standardWord);
                        source.setRecalledContent(standardWord);
                        result.setSource(source);
                        // Exact matches get the top score of 1.0 regardless of vector similarity.
                        result.setScore(1.0f);
                        result.setRecallType(RecallStrategyType.VECTOR);
                        return result;
                    }
                    // A matched member whose source does not resolve yields no item, and the
                    // remaining entries of the file are not scanned.
                    return null;
                }
            }
        } catch (Exception e) {
            // A read failure only skips this file. The other DIM_MEMBER files are still scanned by
            // the caller.
            LogUtil.error("Failed to read DIM_MEMBER CSV for knowledgeId: " + kd.getId(), e);
        }
        return null;
    }

}
