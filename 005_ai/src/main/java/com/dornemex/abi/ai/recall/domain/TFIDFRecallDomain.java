/*
 * Recalls the column values closest to a query for one dimension field, once for each request in a
 * batch. recallFilterValuesBatch parses each table reference and loads its table config and entity
 * metadata, reusing them within the batch, then hands off to recallFilterValuesInternal. That
 * method runs the TF-IDF strategy limited to DIMENSION_MEMBER and stores a short summary under a
 * fresh retrievalId in the global session store. It returns every hit with its field alias, score
 * and a readable reason, plus an overall confidence. A failing request yields an error map in its
 * own slot and does not stop the rest of the batch.
 */
package com.dornemex.abi.ai.recall.domain;

import com.dornemex.abi.ai.recall.dao.MetadataDao;
import com.dornemex.abi.ai.recall.domain.strategy.TFIDFRecallStrategy;
import com.dornemex.abi.ai.recall.domain.support.SimilarityUtil;
import com.dornemex.abi.ai.recall.domain.support.TableNameResolver;
import com.dornemex.abi.ai.recall.domain.support.TokenizerUtil;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.recall.param.RecallFilterValuesParam;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Filter 值召回 Domain。
 * <p>
 * 单字段维度值召回：用户传一个 (subjectId, tableName, field_name, query)，
 * 召回该列里接近 query 的成员值；返回值 + reason + confidence + totalCandidates + retrievalId。
 * 召回策略复用 {@link TFIDFRecallStrategy}（DIMENSION_MEMBER）。
 */
public class TFIDFRecallDomain {

    /** 默认 top-K */
    private static final int DEFAULT_TOP_K = 10;
    /**
     * The retrievalId is appended to this prefix, and the stored summary expires after
     * CACHE_TTL_MINUTES minutes.
     */
    private static final String CACHE_KEY_PREFIX = "abi:ai:tfidf-recall:";
    private static final int CACHE_TTL_MINUTES = 15;

    private final TFIDFRecallStrategy tfidfStrategy;
    private final IDBExecutor dbExecutor;
    private final MetadataDao metadataDao;

    public TFIDFRecallDomain(IDBExecutor dbExecutor) {
        this.tfidfStrategy = new TFIDFRecallStrategy(dbExecutor);
        this.dbExecutor = dbExecutor;
        this.metadataDao = new MetadataDao(dbExecutor);
    }

    /**
     * Package-private constructor that takes a ready-made strategy, while metadata is still read
     * through the given executor.
     */
    TFIDFRecallDomain(TFIDFRecallStrategy tfidfStrategy, IDBExecutor dbExecutor) {
        this.tfidfStrategy = tfidfStrategy;
        this.dbExecutor = dbExecutor;
        this.metadataDao = new MetadataDao(dbExecutor);
    }

    public List<Map<String, Object>> recallFilterValuesBatch(List<RecallFilterValuesParam> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return Collections.<Map<String, Object>>emptyList();
        }
        // Pre-filled with nulls so each slot can be written by index with set(i, ...), which keeps
        // the output the same size and order as the input.
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(Collections.<Map<String, Object>>nCopies(paramsList.size(), null));
        // 同一批次内缓存表配置（subjectId + table + subTable）与实体（tableId + subTable），避免重复查询元数据。
        Map<String, Map<String, String>> tableConfigCache = new LinkedHashMap<String, Map<String, String>>();
        // Lookups use containsKey rather than a null check, so a null entity returned by
        // loadTableEntity is cached too and not loaded again.
        Map<String, AbstractEntity> entityCache = new LinkedHashMap<String, AbstractEntity>();
        for (int i = 0; i < paramsList.size(); i++) {
            RecallFilterValuesParam param = paramsList.get(i);
            try {
                if (param == null) {
                    throw new IllegalArgumentException("param must not be null");
                }
                TableNameResolver.ParsedTableName parsed =
                        TableNameResolver.parse(param.getSubjectId(), param.getTableName());
                String subjectId = parsed.getSubjectId();
                // safeValue maps a null sub-table to "" so the key stays stable; subject "s1" and
                // table "orders" with no sub-table give "s1|orders|".
                String tableCacheKey = subjectId + "|" + parsed.getTableName() + "|" + safeValue(parsed.getSubTableName());
                Map<String, String> tableConfig = tableConfigCache.get(tableCacheKey);
                if (tableConfig == null) {
                    tableConfig = metadataDao.findTableConfig(subjectId, parsed.getTableName(), parsed.getSubTableName());
                    if (tableConfig == null) {
                        // Thrown here and caught below, so only this request gets an error entry,
                        // and no config is cached for the missing table.
                        throw new IllegalArgumentException("Table not found: "
                                + parsed.getTableName()
                                + (parsed.getSubTableName() != null ? "." + parsed.getSubTableName() : "")
                                + " in subject " + subjectId);
                    }
                    tableConfigCache.put(tableCacheKey, tableConfig);
                }
                // Keyed by tableId rather than by name, so references that resolve to the same
                // tableId and sub-table share one loaded entity.
                String entityCacheKey = tableConfig.get("tableId") + "|" + safeValue(parsed.getSubTableName());
                AbstractEntity entity;
                if (entityCache.containsKey(entityCacheKey)) {
                    entity = entityCache.get(entityCacheKey);
                } else {
                    entity = metadataDao.loadTableEntity(tableConfig.get("tableId"), parsed.getSubTableName());
                    entityCache.put(entityCacheKey, entity);
                }
                results.set(i, recallFilterValuesInternal(
                        param.getQuery(), param.getField(), param.getTopK(),
                        parsed, tableConfig, entity));
            } catch (Exception ex) {
                // An error entry carries only the query and the exception message, which can be
                // null; it has no "results" or "retrievalId" keys.
                Map<String, Object> errorResult = new LinkedHashMap<String, Object>();
                errorResult.put("query", param == null ? null : param.getQuery());
                errorResult.put("error", ex.getMessage());
                results.set(i, errorResult);
            }
        }
        return results;
    }

    private Map<String, Object> recallFilterValuesInternal(
            String query, String fieldName, Integer topK,
            TableNameResolver.ParsedTableName parsed,
            Map<String, String> tableConfig,
            AbstractEntity entity) {
        String subjectId = parsed.getSubjectId();
        String tableId = tableConfig.get("tableId");

        // A null, zero or negative topK falls back to DEFAULT_TOP_K; for example, topK = -3 gives
        // 10.
        int resolvedTopK = (topK != null && topK > 0) ? topK : DEFAULT_TOP_K;

        // 1. 构造检索上下文
        List<RecallQueryType> queryTypes = Collections.singletonList(RecallQueryType.DIMENSION_MEMBER);
        RecallContext context = RecallContext.field(query, subjectId, tableId, parsed.getSubTableName(), fieldName, queryTypes, resolvedTopK);

        // 2. 执行检索
        List<RecallItem> allResults = tfidfStrategy.recall(context);

        // 3. 缓存 retrievalId
        String retrievalId = cacheRecallResult(subjectId, query, allResults);

        // 4. 提取查询关键词（供 reason 使用）
        Set<String> queryTokens = TokenizerUtil.tokenize(query);

        // 5. 直接返回每条召回命中的值（不去重、不过滤），并计算置信度
        List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();
        collectFilterValues(allResults, queryTokens, query, entity, values);
        // Confidence is worked out over all raw hits, the same list that totalCandidates counts.
        float confidence = computeConfidence(query, queryTokens, allResults);
        int totalCandidates = allResults.size();

        // 6. 构建返回结果
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        response.put("retrievalId", retrievalId);
        response.put("query", query);
        response.put("totalCandidates", totalCandidates);
        response.put("confidence", confidence);
        response.put("results", values);

        return response;
    }

    /**
     * 缓存召回结果摘要到 SessionUtil。
     *
     * @return retrievalId（UUID）
     */
    private String cacheRecallResult(String subjectId, String query, List<RecallItem> results) {
        // A new random UUID is made on each call, so repeating the same query gives a different id
        // each time.
        String retrievalId = UUID.randomUUID().toString();
        Map<String, Object> cacheEntry = new LinkedHashMap<String, Object>();
        cacheEntry.put("subjectId", subjectId);
        cacheEntry.put("query", query);
        cacheEntry.put("strategy", "TFIDF");
        cacheEntry.put("resultCount", Integer.valueOf(results.size()));
        cacheEntry.put("timestamp", Long.valueOf(System.currentTimeMillis()));

        // Failures in JSON encoding or in the session store are swallowed; the summary is then
        // just not stored.
        try {
            String json = JsonUtil.encodeToString(cacheEntry);
            SessionUtil.getGlobalSessionImpl().set(
                    CACHE_KEY_PREFIX + retrievalId,
                    json,
                    CACHE_TTL_MINUTES,
                    TimeUnit.MINUTES);
        } catch (Exception e) {
            // 缓存失败不影响召回结果
        }
        return retrievalId;
    }

    /**
     * 把所有召回项直接转成 {@code value/fieldName/name/score/reason} 列表返回
     * （不去重、不按阈值过滤，由调用方判断使用哪些）。
     */
    private void collectFilterValues(List<RecallItem> results,
                                     Set<String> queryTokens,
                                     String rawQuery,
                                     AbstractEntity entity,
                                     List<Map<String, Object>> values) {
        if (results == null) return;
        for (RecallItem r : results) {
            KnowledgeSource src = r.getSource();
            // Without a source, propName is null, so the alias lookup is skipped and both
            // "fieldName" and "name" come out null.
            String propName = (src != null) ? src.getFieldName() : null;

            // 根据 propName 在 entity.getProperties() 中查找字段别名
            String propAlias = null;
            if (entity != null && entity.getProperties() != null && propName != null) {
                // A linear scan in which the first property whose name equals propName wins; if
                // none match, "name" stays null.
                for (Property prop : entity.getProperties()) {
                    if (prop.getName().equals(propName)) {
                        propAlias = prop.getAlias();
                        break;
                    }
                }
            }

            Map<String, Object> val = new LinkedHashMap<String, Object>();
            val.put("value", r.getContent());
            val.put("fieldName", propName);
            val.put("name", propAlias);
            val.put("score", r.getScore());
            val.put("reason", buildReason(queryTokens, rawQuery, r));
            values.add(val);
        }
    }

    /**
     * 基于 TF-IDF 分数与字符串字面相似度计算置信度；结果少于两条时为 1。
     * 详见 {@link SimilarityUtil#computeConfidence(List)}。
     */
    private float computeConfidence(String query, Set<String> queryTokens, List<RecallItem> results) {
        // With zero hits or one hit there is nothing to compare, so full confidence is reported.
        if (results == null || results.size() < 2) {
            return 1.0f;
        }
        List<SimilarityUtil.ScoredCandidate> candidates = new ArrayList<SimilarityUtil.ScoredCandidate>(results.size());
        for (RecallItem r : results) {
            String candidateText = getCandidateText(r);
            String resultKey = buildConfidenceKey(r);
            // Hits with no usable key drop out of the confidence calculation, for example a source
            // with no fieldId and a null sourceId. They still appear in the results list.
            if (resultKey == null) {
                continue;
            }
            Set<String> contentTokens = TokenizerUtil.tokenize(candidateText);
            float jaccardSim = TokenizerUtil.jaccard(queryTokens, contentTokens);
            // tokenScore blends the TF-IDF score with token Jaccard overlap, and stringScore
            // blends substring and character n-gram similarity. SimilarityUtil weighs the two per
            // candidate.
            float tokenScore = SimilarityUtil.combinedScore(r.getScore(), jaccardSim);
            float substringSim = SimilarityUtil.substringSimilarity(query, candidateText);
            float charNgramSim = SimilarityUtil.charNgramSimilarity(query, candidateText);
            float stringScore = SimilarityUtil.stringScore(substringSim, charNgramSim);
            candidates.add(new SimilarityUtil.ScoredCandidate(resultKey, tokenScore, stringScore));
        }
        return SimilarityUtil.computeConfidence(candidates);
    }

    /**
     * 同 value 在不同字段下语义不同，需在 confidence 计算中作为独立候选存在。
     */
    private String buildConfidenceKey(RecallItem r) {
        KnowledgeSource src = r.getSource();
        // Without a source, the displayed content alone is the key, so equal values from unknown
        // fields merge into one candidate.
        if (src == null) return r.getContent();
        if (src.getFieldId() != null) {
            // The key is table, field and value, for example "t1|f7|Beijing", so the same value
            // under two fields counts as two candidates.
            return src.getTableId() + "|" + src.getFieldId() + "|" + r.getContent();
        }
        return src.getSourceId();
    }

    private String getCandidateText(RecallItem r) {
        KnowledgeSource src = r.getSource();
        // Prefers the source's recalled text when it is present and non-empty, and falls back to
        // the item content; both the reason and the confidence score this text.
        if (src != null && src.getRecalledContent() != null && !src.getRecalledContent().isEmpty()) {
            return src.getRecalledContent();
        }
        return r.getContent();
    }

    private String buildReason(Set<String> queryTokens, String rawQuery, RecallItem r) {
        String candidateText = getCandidateText(r);
        Set<String> contentTokens = TokenizerUtil.tokenize(candidateText);
        // The reason comes from the first signal that fires: shared tokens, then substring
        // similarity, then character-fragment similarity, then a generic label.
        Set<String> matched = TokenizerUtil.intersect(queryTokens, contentTokens);
        if (!matched.isEmpty()) {
            StringBuilder sb = new StringBuilder("值匹配词: ");
            int count = 0;
            for (String token : matched) {
                if (count > 0) sb.append(", ");
                sb.append(token);
                count++;
                // At most five matched tokens are listed, in the iteration order of the set
                // returned by intersect.
                if (count >= 5) break;
            }
            return sb.toString();
        }
        // 当分词后无命中时，展示实际生效的字面相似度信号作为解释。
        float substringSim = SimilarityUtil.substringSimilarity(rawQuery, candidateText);
        if (substringSim > 0f) {
            String queryNorm = SimilarityUtil.normalizeMatchText(rawQuery);
            String valueNorm = SimilarityUtil.normalizeMatchText(candidateText);
            // Shows both normalized texts and the score to two decimals; for example, 0.5 prints
            // as "0.50".
            return String.format("子串匹配: %s / %s (substring=%.2f)", queryNorm, valueNorm, substringSim);
        }
        float charNgramSim = SimilarityUtil.charNgramSimilarity(rawQuery, candidateText);
        if (charNgramSim > 0f) {
            return String.format("字符片段匹配: 2-gram=%.2f", charNgramSim);
        }
        // Reached when neither the tokens nor the literal text overlap, so the hit rests only on
        // the strategy's overall score.
        return "综合评分匹配";
    }

    private String safeValue(String value) {
        return value == null ? "" : value;
    }
}
