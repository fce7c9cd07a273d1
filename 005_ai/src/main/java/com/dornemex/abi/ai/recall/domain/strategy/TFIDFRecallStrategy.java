/*
 * Keyword recall by TF-IDF over knowledge data. prepare fills in the candidate limit and builds a
 * cache key from tenant, subject, table, sub-table, field, source types and limit. It then takes
 * the index from a JVM-wide cache, or builds one and caches it if it is small enough, and stores
 * the index on the context. recall reads that index, calling prepare first if it is absent, and
 * scores each candidate by fusing a token score with a string score. The best results are returned
 * as TFIDF recall items.
 */
package com.dornemex.abi.ai.recall.domain.strategy;

import com.dornemex.abi.ai.recall.data.KnowledgeSourceTypeResolver;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.JvmTFIDFIndexCache;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.TFIDFCacheProperties;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.TFIDFCacheStats;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.TFIDFCorpus;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.TFIDFIndex;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.TFIDFIndexBuilder;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.TFIDFIndexCache;
import com.dornemex.abi.ai.recall.domain.strategy.tfidf.TFIDFIndexKey;
import com.dornemex.abi.ai.recall.domain.support.SimilarityUtil;
import com.dornemex.abi.ai.recall.domain.support.TokenizerUtil;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TFIDFRecallStrategy implements RecallStrategy {

    /**
     * Context attribute that carries the index from prepare to recall on the same context.
     */
    private static final String INDEX_ATTRIBUTE = "tfidfIndex";

    private final TFIDFCacheProperties cacheProperties = new TFIDFCacheProperties();
    /**
     * A shared singleton, so a built index outlives one request and serves every instance of this
     * strategy.
     */
    private final TFIDFIndexCache indexCache = JvmTFIDFIndexCache.getInstance();
    private final TFIDFIndexBuilder indexBuilder;

    public TFIDFRecallStrategy(IDBExecutor dbExecutor) {
        this.indexBuilder = new TFIDFIndexBuilder(dbExecutor);
    }

    @Override
    public RecallStrategyType getType() {
        return RecallStrategyType.TFIDF;
    }

    @Override
    public void prepare(RecallContext context) {
        // Must run before buildIndexKey, because the candidate limit is part of the key.
        effectiveContext(context);
        TFIDFIndexKey key = buildIndexKey(context);

        // On a hit only cache statistics are logged; the index is used as it is.
        TFIDFIndex index = indexCache.get(key);
        if (index != null) {
            TFIDFCacheStats stats = indexCache.stats();
            LogUtil.info("TFIDFRecallStrategy: cache hit, entryCount=" + stats.getEntryCount()
                    + ", candidateCount=" + stats.getCandidateCount()
                    + ", estimatedMB=" + String.format("%.2f", stats.getEstimatedBytes() / 1024d / 1024d)
                    + ", hitCount=" + stats.getHitCount()
                    + ", missCount=" + stats.getMissCount());
        } else {
            // On a miss the index is built here, and the build is timed for the log.
            long start = System.currentTimeMillis();
            index = indexBuilder.build(context);
            long elapsedMs = System.currentTimeMillis() - start;

            LogUtil.info("TFIDFRecallStrategy: index built, elapsedMs=" + elapsedMs
                    + ", candidates=" + index.getCandidateData().size()
                    + ", estimatedMB=" + String.format("%.2f", index.getEstimatedBytes() / 1024d / 1024d));
            // An index over the limit still serves this context through the attribute set below,
            // but each later miss on the same key builds it again.
            if (index.getEstimatedBytes() <= cacheProperties.getMaxEstimatedBytes()) {
                indexCache.put(key, index);
            } else {
                LogUtil.warn("TFIDFRecallStrategy: index exceeds memory threshold, skip cache, estimatedBytes="
                        + index.getEstimatedBytes());
            }
        }

        // Set on both hit and miss, so recall on this context does not build the index again.
        context.setAttribute(INDEX_ATTRIBUTE, index);
    }

    @Override
    public List<RecallItem> recall(RecallContext context) {
        TFIDFIndex index = context.getAttribute(INDEX_ATTRIBUTE, TFIDFIndex.class);
        // Lets recall work even when prepare was never called on this context.
        if (index == null) {
            prepare(context);
            index = context.getAttribute(INDEX_ATTRIBUTE, TFIDFIndex.class);
        }
        if (index == null || index.getCandidateData().isEmpty()) {
            return Collections.emptyList();
        }

        // The set removes duplicate query tokens before the query is vectorized.
        Set<String> queryTokenSet = TokenizerUtil.tokenize(context.getQuery());
        List<String> queryTokens = new ArrayList<String>(queryTokenSet);
        TFIDFCorpus corpus = index.getCorpus();
        Map<String, Float> queryVec = corpus.tfidfVector(queryTokens);

        List<ScoredKnowledgeData> scoredEntries = new ArrayList<ScoredKnowledgeData>(index.getCandidateData().size());
        // Candidate data and candidate tokens are parallel lists that share the index i.
        for (int i = 0; i < index.getCandidateData().size(); i++) {
            List<String> candTokens = index.getCandidateTokens().get(i);
            // The set form is for Jaccard, while the list form keeps repeated tokens for TF-IDF
            // weighting.
            Set<String> candTokenSet = new HashSet<String>(candTokens);

            Map<String, Float> candVec = corpus.tfidfVector(candTokens);
            float cosineSim = SimilarityUtil.cosineSimilarity(queryVec, candVec);
            float jaccardSim = TokenizerUtil.jaccard(queryTokenSet, candTokenSet);
            // The token score combines the TF-IDF cosine with Jaccard overlap; the weighting is
            // defined in SimilarityUtil.
            float tokenScore = SimilarityUtil.combinedScore(cosineSim, jaccardSim);

            KnowledgeData candidate = index.getCandidateData().get(i);
            String originalContent = candidate.getContent();
            // The string score compares the raw query with the candidate's original content, not
            // with its tokens.
            float substringSim = SimilarityUtil.substringSimilarity(context.getQuery(), originalContent);
            float charNgramSim = SimilarityUtil.charNgramSimilarity(context.getQuery(), originalContent);
            float stringScore = SimilarityUtil.stringScore(substringSim, charNgramSim);

            // The final score blends the token and string scores through
            // SimilarityUtil.fusedScore.
            float score = SimilarityUtil.fusedScore(tokenScore, stringScore);
            scoredEntries.add(new ScoredKnowledgeData(candidate, score));
        }

        // Descending by score; List.sort is stable, so equal scores keep candidate order.
        scoredEntries.sort((a, b) -> Float.compare(b.score, a.score));
        // A topK of zero or below becomes 10, and the result is capped at the candidate count;
        // topK 0 with 4 candidates returns 4 items.
        int topK = Math.min(context.getTopK() > 0 ? context.getTopK() : 10, scoredEntries.size());
        List<RecallItem> results = new ArrayList<RecallItem>(topK);
        for (int i = 0; i < topK; i++) {
            ScoredKnowledgeData entry = scoredEntries.get(i);
            results.add(toRecallItem(entry.candidate, entry.score));
        }
        return results;
    }

    private void effectiveContext(RecallContext context) {
        // Fills a missing or non-positive candidate limit from the cache properties; this changes
        // the context itself, so callers see the new value afterwards.
        if (context.getCandidateLimit() == null || context.getCandidateLimit() <= 0) {
            context.setCandidateLimit(cacheProperties.getCandidateLimit());
        }
    }

    private TFIDFIndexKey buildIndexKey(RecallContext context) {
        Set<KnowledgeSourceType> sourceTypes = EnumSet.noneOf(KnowledgeSourceType.class);
        // An EnumSet makes the key independent of the order in which query types resolve to source
        // types.
        sourceTypes.addAll(KnowledgeSourceTypeResolver.resolve(context.getQueryTypes()));

        // The tenant id is only part of the cache key; when no user context can be read it stays
        // null and recall goes on.
        String tenantId = null;
        try {
            tenantId = UserContext.getCurrent() == null ? null : UserContext.getCurrent().getTenantId();
        } catch (Exception ignored) {
            //只是为缓存 key 拼接租户信息，取不到当前上下文时不影响主召回链路
        }

        // The second argument is always null and the last is always "default"; contexts that
        // differ only in query or topK share one index.
        return new TFIDFIndexKey(
                tenantId,
                null,
                context.getSubjectId(),
                context.getTableId(),
                context.getSubTableName(),
                context.getFieldName(),
                sourceTypes,
                context.getCandidateLimit(),
                "default"
        );
    }

    /**
     * Builds the output item tagged TFIDF, with the fused score and a copied source.
     */
    private RecallItem toRecallItem(KnowledgeData candidate, float score) {
        RecallItem item = new RecallItem();
        item.setContent(resolveFinalContent(candidate));
        item.setScore(score);
        item.setRecallType(RecallStrategyType.TFIDF);
        item.setSource(copySource(candidate));
        return item;
    }

    /**
     * A non-empty standard word replaces the matched content, so a synonym hit is returned as its
     * standard word.
     */
    private String resolveFinalContent(KnowledgeData candidate) {
        return candidate.getStandardWord() != null && !candidate.getStandardWord().isEmpty()
                ? candidate.getStandardWord()
                : candidate.getContent();
    }

    /**
     * Copies the source into a new object, so later changes to the item's source do not reach the
     * indexed candidate. Source type and recalled content always come from the candidate, even
     * when it has no source.
     */
    private KnowledgeSource copySource(KnowledgeData candidate) {
        KnowledgeSource source = candidate.getSource();
        KnowledgeSource copy = new KnowledgeSource();
        if (source != null) {
            copy.setSourceId(source.getSourceId());
            copy.setSubjectId(source.getSubjectId());
            copy.setTableId(source.getTableId());
            copy.setSubTableName(source.getSubTableName());
            copy.setFieldId(source.getFieldId());
            copy.setFieldName(source.getFieldName());
            copy.setFieldType(source.getFieldType());
        }
        copy.setSourceType(candidate.getSourceType());
        copy.setRecalledContent(candidate.getContent());
        return copy;
    }

    /**
     * Pairs a candidate with its fused score so the two can be sorted together.
     */
    static class ScoredKnowledgeData {
        final KnowledgeData candidate;
        final float score;

        ScoredKnowledgeData(KnowledgeData candidate, float score) {
            this.candidate = candidate;
            this.score = score;
        }
    }
}
