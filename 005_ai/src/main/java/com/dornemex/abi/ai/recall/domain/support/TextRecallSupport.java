/*
 * Finds where a query mentions known fields, dimension members and their synonyms for one subject,
 * and returns scored, positioned recall items. The list is stored in the context so later calls
 * reuse it. recall tokenizes the query and builds candidates from knowledge entries, which are
 * read from the database or from files and cached per knowledge id for the call; each candidate is
 * matched against the tokens. A second pass maps global synonyms to standard words and adds
 * matching fields and members. Matches are then deduplicated, overlapping spans are resolved in
 * favour of the longer one, and exact and fuzzy items are each cut to the top-K limit.
 */
package com.dornemex.abi.ai.recall.domain.support;

import com.dornemex.abi.ai.recall.dao.KnowledgeDao;
import com.dornemex.abi.ai.recall.dao.KnowledgeSourceDao;
import com.dornemex.abi.ai.recall.data.vectorizer.FileKnowledgeDataVectorizer;
import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyType;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.KnowledgeStorageType;
import com.dornemex.abi.ai.recall.enums.RecallQueryType;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.recall.util.TextRecallUtils;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文本召回策略
 */
public class TextRecallSupport {

    /**
     * 文本召回最小打分
     */
    private static final float DEFAULT_MIN_SCORE = 0.33F;

    /**
     * 默认返回数
     */
    private static final int DEFAULT_TOP_K = 10;

    /**
     * Field type value that marks a numeric measure field; any other value, or none, counts as a
     * dimension field.
     */
    private static final String FIELD_TYPE_NUMERIC = "1";

    /**
     * 上下文中召回结果的缓存键
     */
    private static final String CACHE_KEY = "textRecallResult";

    /**
     * Legacy type for dimension members; match keys with this type also carry the content, so each
     * member value gets its own key.
     */
    private static final String LEGACY_TYPE_DIMENSION_VALUE = "dimensionValue";

    private final KnowledgeDao knowledgeDao;

    private final KnowledgeSourceDao knowledgeSourceDao;

    /**
     * Reads the entries of knowledge whose storage type is not DB.
     */
    private final FileKnowledgeDataVectorizer fileExtractor;

    public TextRecallSupport(KnowledgeDao knowledgeDao,
                             KnowledgeSourceDao knowledgeSourceDao,
                             FileKnowledgeDataVectorizer fileExtractor) {
        this.knowledgeDao = knowledgeDao;
        this.knowledgeSourceDao = knowledgeSourceDao;
        this.fileExtractor = fileExtractor;
    }

    /**
     * Returns the list already stored in the context when there is one, even an empty one, so the
     * query is matched at most once per context. Direct matches are collected before
     * global-synonym matches. Both passes write into the same exact and fuzzy maps and share one
     * entry cache, so a knowledge read in the first pass is not read again in the second. A topK
     * of zero or less falls back to DEFAULT_TOP_K.
     */
    public List<RecallItem> recall(RecallContext context) {
        // The attribute is read as a raw List; anything stored under this key is taken to be a
        // list of recall items.
        List<RecallItem> cached = context.getAttribute(CACHE_KEY, List.class);
        if (cached != null) {
            return cached;
        }
        // A missing query or subject still caches an empty list, so the next call returns at once.
        if (isEmpty(context.getQuery()) || isEmpty(context.getSubjectId())) {
            return cache(context, Collections.emptyList());
        }
        List<TextRecallUtils.TokenSpan> tokens = TextRecallUtils.extractTokens(context.getQuery());
        if (tokens.isEmpty()) {
            return cache(context, Collections.emptyList());
        }
        // An absent or empty type list becomes ALL, which enables both field and dimension-member
        // recall.
        Set<RecallQueryType> mergedTypes = normalizeTypes(context.getQueryTypes());
        Map<String, RecallItem> exactMatches = new LinkedHashMap<>();
        Map<String, RecallItem> fuzzyMatches = new LinkedHashMap<>();
        // Entry lists keyed by knowledge id, scoped to this one call.
        Map<String, List<KnowledgeData>> knowledgeDataCache = new LinkedHashMap<>();
        String subjectId = context.getSubjectId();
        String tableId = context.getTableId();
        String subTableName = context.getSubTableName();
        String fieldName = context.getFieldName();
        collectDirectMatches(subjectId, tableId, subTableName, fieldName, mergedTypes,
                tokens, knowledgeDataCache, exactMatches, fuzzyMatches);
        collectGlobalSynonymMatches(subjectId, tableId, subTableName, fieldName, mergedTypes,
                tokens, knowledgeDataCache, exactMatches, fuzzyMatches);
        List<RecallItem> result = mergeOverlappingMatches(exactMatches, fuzzyMatches, resolveTopK(context.getTopK()));
        return cache(context, result);
    }

    /**
     * Every exit path of recall goes through here, so the context always holds the returned list
     * afterwards.
     */
    private List<RecallItem> cache(RecallContext context, List<RecallItem> result) {
        context.setAttribute(CACHE_KEY, result);
        return result;
    }

    /**
     * 直接命中收集：字段/同义词，维度成员/同义词
     */
    private void collectDirectMatches(String subjectId,
                                      String tableId,
                                      String subTableName,
                                      String fieldName,
                                      Set<RecallQueryType> queryTypes,
                                      List<TextRecallUtils.TokenSpan> tokens,
                                      Map<String, List<KnowledgeData>> knowledgeDataCache,
                                      Map<String, RecallItem> exactMatches,
                                      Map<String, RecallItem> fuzzyMatches) {
        // buildFieldCandidates already returns an empty list when field recall is off, so only the
        // member pass needs its own check below.
        for (Candidate candidate : buildFieldCandidates(subjectId, tableId, subTableName, queryTypes, knowledgeDataCache)) {
            appendCandidateMatch(candidate, tokens, exactMatches, fuzzyMatches);
        }
        if (!supportsDimensionMember(queryTypes)) {
            return;
        }
        for (Candidate candidate : buildDimensionCandidates(subjectId, tableId, subTableName, fieldName, knowledgeDataCache)) {
            appendCandidateMatch(candidate, tokens, exactMatches, fuzzyMatches);
        }
    }

    /**
     * 全局同义词补充命中收集
     */
    private void collectGlobalSynonymMatches(String subjectId,
                                             String tableId,
                                             String subTableName,
                                             String fieldName,
                                             Set<RecallQueryType> queryTypes,
                                             List<TextRecallUtils.TokenSpan> tokens,
                                             Map<String, List<KnowledgeData>> knowledgeDataCache,
                                             Map<String, RecallItem> exactMatches,
                                             Map<String, RecallItem> fuzzyMatches) {
        // Each global synonym whose mapping word is found in the query adds matches under its
        // standard word: fields whose name matches, and dimension members whose stored value
        // equals it. The score and span come from the mapping word's match, so the item points at
        // the text the user actually wrote.
        for (GlobalSynonymCandidate candidate : buildGlobalSynonymCandidates(subjectId, knowledgeDataCache)) {
            TextRecallUtils.MatchMeta matchMeta = TextRecallUtils.findBestMatch(candidate.getMappingWord(), tokens,
                    DEFAULT_MIN_SCORE);
            if (matchMeta == null) {
                continue;
            }
            if (supportsField(queryTypes)) {
                appendFieldSupplementMatches(subjectId, tableId, subTableName, candidate, matchMeta,
                        exactMatches, fuzzyMatches);
            }
            if (!supportsDimensionMember(queryTypes)) {
                continue;
            }
            appendDimensionSupplementMatches(subjectId, tableId, subTableName, fieldName, candidate, matchMeta,
                    knowledgeDataCache, exactMatches, fuzzyMatches);
        }
    }

    /**
     * 同义词命中字段补充
     */
    private void appendFieldSupplementMatches(String subjectId,
                                              String tableId,
                                              String subTableName,
                                              GlobalSynonymCandidate candidate,
                                              TextRecallUtils.MatchMeta matchMeta,
                                              Map<String, RecallItem> exactMatches,
                                              Map<String, RecallItem> fuzzyMatches) {
        // Only the source of each returned item is used, and that source is resolved again through
        // its field id.
        List<RecallItem> fieldMatches = knowledgeSourceDao.matchFieldByName(candidate.getStandardWord(), subjectId,
                tableId, subTableName);
        for (RecallItem fieldMatch : fieldMatches) {
            // Resolving as FIELD gives these items the same match key as direct field hits, so
            // addMatch merges them with the field's own name and synonym matches.
            KnowledgeSource resolvedSource = resolveFieldSource(fieldMatch.getSource());
            if (resolvedSource == null) {
                continue;
            }
            appendResolvedMatch(candidate.getStandardWord(), candidate.getMappingWord(), resolvedSource, matchMeta,
                    exactMatches, fuzzyMatches);
        }
    }

    /**
     * 同义词命中维度成员补充
     */
    private void appendDimensionSupplementMatches(String subjectId,
                                                  String tableId,
                                                  String subTableName,
                                                  String fieldName,
                                                  GlobalSynonymCandidate candidate,
                                                  TextRecallUtils.MatchMeta matchMeta,
                                                  Map<String, List<KnowledgeData>> knowledgeDataCache,
                                                  Map<String, RecallItem> exactMatches,
                                                  Map<String, RecallItem> fuzzyMatches) {
        // Only DIM_MEMBER knowledge is scanned here, not member synonyms, and an entry must equal
        // the standard word exactly.
        List<Knowledge> knowledges = knowledgeDao.listBySubjectAndSourceType(subjectId, KnowledgeSourceType.DIM_MEMBER,
                tableId, subTableName, fieldName);
        for (Knowledge knowledge : knowledges) {
            KnowledgeSource resolvedSource = knowledgeSourceDao.resolve(KnowledgeSourceType.DIM_MEMBER, knowledge.getSourceId());
            if (resolvedSource == null) {
                continue;
            }
            for (KnowledgeData entry : readStoredEntriesSafely(knowledge, knowledgeDataCache)) {
                if (!candidate.getStandardWord().equals(entry.getContent())) {
                    continue;
                }
                appendResolvedMatch(candidate.getStandardWord(), candidate.getMappingWord(),
                        cloneSource(resolvedSource, KnowledgeSourceType.DIM_MEMBER), matchMeta, exactMatches, fuzzyMatches);
                // Stop at the first equal entry so each knowledge adds at most one match per
                // synonym.
                break;
            }
        }
    }

    /**
     * Scores the candidate's match text against the query tokens. A null result from findBestMatch
     * is treated as no match, and nothing is added.
     */
    private void appendCandidateMatch(Candidate candidate,
                                      List<TextRecallUtils.TokenSpan> tokens,
                                      Map<String, RecallItem> exactMatches,
                                      Map<String, RecallItem> fuzzyMatches) {
        TextRecallUtils.MatchMeta matchMeta = TextRecallUtils.findBestMatch(candidate.getMatchText(), tokens,
                DEFAULT_MIN_SCORE);
        if (matchMeta == null) {
            return;
        }
        appendResolvedMatch(candidate.getStandardText(), candidate.getMatchText(), candidate.getSource(), matchMeta,
                exactMatches, fuzzyMatches);
    }

    /**
     * Builds one recall item. The content is the standard value, while the source copy records the
     * word that was actually matched. The source is copied before recalledContent is set, so
     * sources shared by several candidates are not changed. The exact flag of the match decides
     * which map the item goes to.
     */
    private void appendResolvedMatch(String standardText,
                                     String recalledText,
                                     KnowledgeSource source,
                                     TextRecallUtils.MatchMeta matchMeta,
                                     Map<String, RecallItem> exactMatches,
                                     Map<String, RecallItem> fuzzyMatches) {
        RecallItem result = new RecallItem();
        result.setContent(standardText);
        result.setSource(cloneSource(source, source.getSourceType()));
        result.getSource().setRecalledContent(recalledText);
        result.setScore(matchMeta.getScore());
        result.setText(matchMeta.getText());
        result.setStartIndex(matchMeta.getStartIndex());
        result.setEndIndex(matchMeta.getEndIndex());
        result.setRecallType(matchMeta.isExactMatch() ? RecallStrategyType.EXACT : RecallStrategyType.FUZZY);
        addMatch(result, exactMatches, fuzzyMatches);
    }

    /**
     * Keeps at most one item per match key across both maps, and exact beats fuzzy regardless of
     * score. An exact item removes any fuzzy item under its key and merges with an earlier exact
     * one. A fuzzy item is dropped when an exact one already holds the key; otherwise it merges
     * with earlier fuzzy items. Example: fuzzy 0.9 then exact 0.6 for key nameConfig|f1 leaves
     * only the exact item.
     */
    private void addMatch(RecallItem result, Map<String, RecallItem> exactMatches, Map<String, RecallItem> fuzzyMatches) {
        String key = buildMatchKey(result);
        if (result.getRecallType() == RecallStrategyType.EXACT) {
            fuzzyMatches.remove(key);
            exactMatches.merge(key, result, this::chooseBetter);
            return;
        }
        if (exactMatches.containsKey(key)) {
            return;
        }
        fuzzyMatches.merge(key, result, this::chooseBetter);
    }

    /**
     * Picks the higher score, then the longer matched text, then the earlier start; on a full tie
     * the existing item (left) stays. Example: both score 0.8, left text has 3 chars and right
     * text 2, so left is kept.
     */
    private RecallItem chooseBetter(RecallItem left, RecallItem right) {
        int scoreCompare = Float.compare(right.getScore(), left.getScore());
        if (scoreCompare != 0) {
            return scoreCompare > 0 ? right : left;
        }
        int lengthCompare = Integer.compare(resolveTextLength(right), resolveTextLength(left));
        if (lengthCompare != 0) {
            return lengthCompare > 0 ? right : left;
        }
        return resolveStartIndex(right) < resolveStartIndex(left) ? right : left;
    }

    /**
     * Sweeps items in start order, comparing each with the last kept item. When one span contains
     * the other, the longer wins and equal lengths are both kept. When spans only overlap, the
     * strictly longer one wins, and otherwise the later one is dropped. Exact and fuzzy items
     * compete in the same sweep and are each limited to topK afterwards, so up to twice the limit
     * items may be returned, exact items first.
     */
    private List<RecallItem> mergeOverlappingMatches(Map<String, RecallItem> exactMatches,
                                                     Map<String, RecallItem> fuzzyMatches,
                                                     int limit) {
        List<RecallItem> allResults = deduplicateBySpanAndSemantic(exactMatches, fuzzyMatches);
        if (allResults.isEmpty()) {
            return Collections.emptyList();
        }
        // List.sort is stable, so items with the same start keep the exact-before-fuzzy order from
        // deduplication; items without a start index sort last.
        allResults.sort(Comparator.comparingInt(this::resolveStartIndex));
        List<RecallItem> mergedResults = new ArrayList<>();
        RecallItem current = allResults.get(0);
        mergedResults.add(current);
        for (int i = 1; i < allResults.size(); i++) {
            RecallItem next = allResults.get(i);
            if (isFullyOverlapping(current, next)) {
                current = mergeFullyOverlapping(mergedResults, current, next);
                continue;
            }
            // An end index equal to the next start counts as overlap. Example: current 0..4 and
            // next 2..6 both have length 4, so next is dropped; a next of 2..8 would replace
            // current.
            if (resolveEndIndex(current) >= resolveStartIndex(next)) {
                current = mergePartiallyOverlapping(mergedResults, current, next);
                continue;
            }
            mergedResults.add(next);
            current = next;
        }
        // Splitting after the merge lets each kind be limited separately, so fuzzy items never
        // take the places of exact ones.
        List<RecallItem> exactResults = new ArrayList<>();
        List<RecallItem> fuzzyResults = new ArrayList<>();
        for (RecallItem mergedResult : mergedResults) {
            if (mergedResult.getRecallType() == RecallStrategyType.EXACT) {
                exactResults.add(mergedResult);
            } else {
                fuzzyResults.add(mergedResult);
            }
        }
        List<RecallItem> limited = new ArrayList<>();
        limited.addAll(limitResults(exactResults, limit));
        limited.addAll(limitResults(fuzzyResults, limit));
        return limited;
    }

    /**
     * 对精准/模糊结果做同区间同语义去重
     */
    private List<RecallItem> deduplicateBySpanAndSemantic(Map<String, RecallItem> exactMatches,
                                                          Map<String, RecallItem> fuzzyMatches) {
        // Exact items are inserted first, so when an exact and a fuzzy item share content, span
        // and types, the exact one is kept.
        Map<String, RecallItem> distinct = new LinkedHashMap<>();
        appendDistinctResults(distinct, exactMatches);
        appendDistinctResults(distinct, fuzzyMatches);
        return new ArrayList<>(distinct.values());
    }

    private void appendDistinctResults(Map<String, RecallItem> distinct, Map<String, RecallItem> source) {
        if (source == null || source.isEmpty()) {
            return;
        }
        for (RecallItem result : source.values()) {
            distinct.putIfAbsent(buildSpanDistinctKey(result), result);
        }
    }

    /**
     * Unlike the match key, this key ignores field and source ids. Two items with the same
     * content, span, legacy type and value type collapse into the first one inserted. Example:
     * content sales, span 0..5, a field source and a numeric field type give
     * sales|0|5|nameConfig|measure.
     */
    private String buildSpanDistinctKey(RecallItem result) {
        return stringValue(result.getContent())
                + "|" + resolveStartIndex(result)
                + "|" + resolveEndIndex(result)
                + "|" + resolveLegacyType(result.getSource())
                + "|" + resolveValueType(result.getSource());
    }

    /**
     * Handles one span lying inside the other. A longer next replaces the last kept item and
     * becomes current. An equal-length next is kept as well, while current remains the reference
     * for later comparisons. A shorter next is dropped. Example: current 0..2 and next 0..5 give
     * lengths 2 and 5, so next replaces current.
     */
    private RecallItem mergeFullyOverlapping(List<RecallItem> mergedResults, RecallItem current, RecallItem next) {
        int currentLength = resolveIntervalLength(current);
        int nextLength = resolveIntervalLength(next);
        if (nextLength > currentLength) {
            mergedResults.remove(mergedResults.size() - 1);
            mergedResults.add(next);
            return next;
        }
        if (nextLength == currentLength) {
            mergedResults.add(next);
        }
        return current;
    }

    /**
     * Partial overlap keeps only the strictly longer span; on equal length the earlier one stays.
     */
    private RecallItem mergePartiallyOverlapping(List<RecallItem> mergedResults, RecallItem current, RecallItem next) {
        if (resolveIntervalLength(next) > resolveIntervalLength(current)) {
            mergedResults.remove(mergedResults.size() - 1);
            mergedResults.add(next);
            return next;
        }
        return current;
    }

    /**
     * True when either span lies within the other, including identical spans.
     */
    private boolean isFullyOverlapping(RecallItem current, RecallItem next) {
        return (resolveStartIndex(next) >= resolveStartIndex(current) && resolveEndIndex(next) <= resolveEndIndex(current))
                || (resolveStartIndex(current) >= resolveStartIndex(next) && resolveEndIndex(current) <= resolveEndIndex(next));
    }

    private List<RecallItem> limitResults(Map<String, RecallItem> matches, int limit) {
        if (matches == null || matches.isEmpty()) {
            return Collections.emptyList();
        }
        return limitResults(new ArrayList<>(matches.values()), limit);
    }

    /**
     * Sorts the given list in place by score descending, then matched-text length descending, then
     * content alphabetically with null content last. It returns the first limit items as a new
     * list, or the sorted list itself when it already fits.
     */
    private List<RecallItem> limitResults(List<RecallItem> results, int limit) {
        if (results == null || results.isEmpty()) {
            return Collections.emptyList();
        }
        results.sort(Comparator.comparing(RecallItem::getScore).reversed()
                .thenComparing(this::resolveTextLength, Comparator.reverseOrder())
                .thenComparing(RecallItem::getContent, Comparator.nullsLast(String::compareTo)));
        return results.size() > limit ? new ArrayList<>(results.subList(0, limit)) : results;
    }

    /**
     * Returns no candidates when field recall is not requested. Field-name entries are added
     * before field-synonym entries, which only sets candidate order.
     */
    private List<Candidate> buildFieldCandidates(String subjectId,
                                                 String tableId,
                                                 String subTableName,
                                                 Set<RecallQueryType> queryTypes,
                                                 Map<String, List<KnowledgeData>> knowledgeDataCache) {
        if (!supportsField(queryTypes)) {
            return Collections.emptyList();
        }
        List<Candidate> candidates = new ArrayList<>();
        appendFieldKnowledgeCandidates(subjectId, tableId, subTableName, KnowledgeSourceType.FIELD,
                queryTypes, knowledgeDataCache, candidates);
        appendFieldKnowledgeCandidates(subjectId, tableId, subTableName, KnowledgeSourceType.FIELD_SYNONYM,
                queryTypes, knowledgeDataCache, candidates);
        return candidates;
    }

    /**
     * For FIELD knowledge the entry is the field's name and is its own standard text. For
     * FIELD_SYNONYM the entry is an alias and the standard text is the resolved field name, so a
     * hit on an alias still reports the field. Sources are filtered by acceptField, so measure and
     * dimension fields are only offered when their query type is requested.
     */
    private void appendFieldKnowledgeCandidates(String subjectId,
                                                String tableId,
                                                String subTableName,
                                                KnowledgeSourceType sourceType,
                                                Set<RecallQueryType> queryTypes,
                                                Map<String, List<KnowledgeData>> knowledgeDataCache,
                                                List<Candidate> candidates) {
        List<Knowledge> knowledges = knowledgeDao.listBySubjectAndSourceType(subjectId, sourceType, tableId, subTableName);
        for (Knowledge knowledge : knowledges) {
            KnowledgeSource resolvedSource = knowledgeSourceDao.resolve(sourceType, knowledge.getSourceId());
            if (resolvedSource == null || !acceptField(resolvedSource, queryTypes)) {
                continue;
            }
            for (KnowledgeData entry : readStoredEntriesSafely(knowledge, knowledgeDataCache)) {
                if (isEmpty(entry.getContent())) {
                    continue;
                }
                String standardText = sourceType == KnowledgeSourceType.FIELD_SYNONYM
                        ? resolvedSource.getFieldName()
                        : entry.getContent();
                if (isEmpty(standardText)) {
                    continue;
                }
                // Each candidate gets its own source copy typed with the knowledge's source type,
                // which later sets the legacy type in match keys.
                candidates.add(new Candidate(entry.getContent(), standardText,
                        cloneSource(resolvedSource, sourceType)));
            }
        }
    }

    /**
     * Collects member values and then member synonyms for the given field scope; the query-type
     * check is left to the caller.
     */
    private List<Candidate> buildDimensionCandidates(String subjectId,
                                                     String tableId,
                                                     String subTableName,
                                                     String fieldName,
                                                     Map<String, List<KnowledgeData>> knowledgeDataCache) {
        List<Candidate> candidates = new ArrayList<>();
        appendDimensionKnowledgeCandidates(subjectId, tableId, subTableName, fieldName,
                KnowledgeSourceType.DIM_MEMBER, false, knowledgeDataCache, candidates);
        appendDimensionKnowledgeCandidates(subjectId, tableId, subTableName, fieldName,
                KnowledgeSourceType.DIM_MEMBER_SYNONYM, true, knowledgeDataCache, candidates);
        return candidates;
    }

    /**
     * For member synonyms the standard text is the entry's standard word when set, else the entry
     * itself; plain members always report their own value. Entries with empty text are skipped.
     */
    private void appendDimensionKnowledgeCandidates(String subjectId,
                                                    String tableId,
                                                    String subTableName,
                                                    String fieldName,
                                                    KnowledgeSourceType sourceType,
                                                    boolean useStandardWord,
                                                    Map<String, List<KnowledgeData>> knowledgeDataCache,
                                                    List<Candidate> candidates) {
        List<Knowledge> knowledges = knowledgeDao.listBySubjectAndSourceType(subjectId, sourceType,
                tableId, subTableName, fieldName);
        for (Knowledge knowledge : knowledges) {
            KnowledgeSource resolvedSource = knowledgeSourceDao.resolve(sourceType, knowledge.getSourceId());
            if (resolvedSource == null) {
                continue;
            }
            for (KnowledgeData entry : readStoredEntriesSafely(knowledge, knowledgeDataCache)) {
                String matchText = entry.getContent();
                String standardText = (useStandardWord && !isEmpty(entry.getStandardWord()))
                        ? entry.getStandardWord() : entry.getContent();
                if (isEmpty(matchText) || isEmpty(standardText)) {
                    continue;
                }
                candidates.add(new Candidate(matchText, standardText,
                        cloneSource(resolvedSource, sourceType)));
            }
        }
    }

    /**
     * Reads the subject's global synonym knowledge. Each non-empty entry is a mapping word whose
     * standard word is looked up one call at a time, and words without a standard word are
     * dropped. No global knowledge yields no candidates.
     */
    private List<GlobalSynonymCandidate> buildGlobalSynonymCandidates(String subjectId,
                                                                      Map<String, List<KnowledgeData>> knowledgeDataCache) {
        Knowledge globalKnowledge = knowledgeDao.findGlobalSynonymBySubject(subjectId);
        if (globalKnowledge == null) {
            return Collections.emptyList();
        }
        List<GlobalSynonymCandidate> candidates = new ArrayList<>();
        for (KnowledgeData entry : readStoredEntriesSafely(globalKnowledge, knowledgeDataCache)) {
            String mappingWord = entry.getContent();
            if (isEmpty(mappingWord)) {
                continue;
            }
            String standardWord = knowledgeSourceDao.lookupStandardWord(KnowledgeSourceType.GLOBAL_SYNONYM,
                    globalKnowledge.getSourceId(), mappingWord);
            if (isEmpty(standardWord)) {
                continue;
            }
            candidates.add(new GlobalSynonymCandidate(mappingWord, standardWord));
        }
        return candidates;
    }

    /**
     * Returns a knowledge's entries, reading DB-stored knowledge through the DAO and any other
     * storage type through the file vectorizer. Results, including empty ones, are cached by
     * knowledge id, and with a null cache nothing is stored. A failed read is logged and returns
     * an empty list that is not cached, so a later lookup of the same knowledge in this call tries
     * again.
     */
    private List<KnowledgeData> readStoredEntriesSafely(Knowledge knowledge,
                                                        Map<String, List<KnowledgeData>> knowledgeDataCache) {
        Map<String, List<KnowledgeData>> cache = knowledgeDataCache == null ? Collections.emptyMap() : knowledgeDataCache;
        List<KnowledgeData> cached = cache.get(knowledge.getId());
        if (cached != null) {
            return cached;
        }
        try {
            List<KnowledgeData> entries = knowledge.getStorageType() == KnowledgeStorageType.DB
                    ? knowledgeDao.listKnowledgeDataByKnowledge(knowledge.getId())
                    : fileExtractor.readEntries(knowledge);
            List<KnowledgeData> safeEntries = entries == null ? Collections.emptyList() : entries;
            if (knowledgeDataCache != null) {
                knowledgeDataCache.put(knowledge.getId(), safeEntries);
            }
            return safeEntries;
        } catch (Exception ex) {
            LogUtil.warn("ABI-AI-TEXT-RECALL read entries failed, knowledgeId=" + knowledge.getId()
                    + ", error=" + ex.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Keys a match by legacy type and the first non-empty of field id, source id and content. The
     * name and the synonyms of one field therefore share one key, such as nameConfig|f1. Dimension
     * values also append the content, so different members of one field, such as
     * dimensionValue|f1|East and dimensionValue|f1|West, stay separate.
     */
    private String buildMatchKey(RecallItem result) {
        KnowledgeSource source = result.getSource();
        String typeKey = resolveLegacyType(source);
        String idKey = source == null ? result.getContent() : firstNonEmpty(source.getFieldId(), source.getSourceId(), result.getContent());
        if (LEGACY_TYPE_DIMENSION_VALUE.equals(typeKey)) {
            return typeKey + "|" + idKey + "|" + result.getContent();
        }
        return typeKey + "|" + idKey;
    }

    /**
     * Maps both field kinds to nameConfig and both member kinds to dimensionValue. Any other type
     * maps to its code string, and a missing source or type maps to unknown.
     */
    private String resolveLegacyType(KnowledgeSource source) {
        if (source == null || source.getSourceType() == null) {
            return "unknown";
        }
        switch (source.getSourceType()) {
            case FIELD:
            case FIELD_SYNONYM:
                return "nameConfig";
            case DIM_MEMBER:
            case DIM_MEMBER_SYNONYM:
                return LEGACY_TYPE_DIMENSION_VALUE;
            default:
                return source.getSourceType().getCodeStr();
        }
    }

    /**
     * Needs a field id. Returns a FIELD-typed copy, or null when the id is empty or does not
     * resolve.
     */
    private KnowledgeSource resolveFieldSource(KnowledgeSource source) {
        if (source == null || isEmpty(source.getFieldId())) {
            return null;
        }
        KnowledgeSource resolved = knowledgeSourceDao.resolve(KnowledgeSourceType.FIELD, source.getFieldId());
        return resolved == null ? null : cloneSource(resolved, KnowledgeSourceType.FIELD);
    }

    /**
     * Copies the listed source properties into a new object with the given type. Callers rely on
     * this, so setting recalledContent on the copy leaves the original unchanged.
     */
    private KnowledgeSource cloneSource(KnowledgeSource source, KnowledgeSourceType sourceType) {
        KnowledgeSource copy = new KnowledgeSource();
        copy.setSourceType(sourceType);
        copy.setSourceId(source.getSourceId());
        copy.setSubjectId(source.getSubjectId());
        copy.setTableId(source.getTableId());
        copy.setSubTableName(source.getSubTableName());
        copy.setFieldId(source.getFieldId());
        copy.setFieldName(source.getFieldName());
        copy.setFieldType(source.getFieldType());
        copy.setRecalledContent(source.getRecalledContent());
        return copy;
    }

    /**
     * ALL accepts any field, even before the null check. Otherwise a field whose type equals
     * FIELD_TYPE_NUMERIC needs MEASURE_FIELD, and every other field, including one with no type,
     * needs DIMENSION_FIELD.
     */
    private boolean acceptField(KnowledgeSource source, Set<RecallQueryType> queryTypes) {
        if (queryTypes.contains(RecallQueryType.ALL)) {
            return true;
        }
        if (source == null) {
            return false;
        }
        boolean measureField = FIELD_TYPE_NUMERIC.equals(source.getFieldType());
        return measureField
                ? queryTypes.contains(RecallQueryType.MEASURE_FIELD)
                : queryTypes.contains(RecallQueryType.DIMENSION_FIELD);
    }

    /**
     * EnumSet.copyOf also drops duplicate types. The empty check matters too, because copyOf
     * throws on an empty collection that is not an EnumSet.
     */
    private Set<RecallQueryType> normalizeTypes(List<RecallQueryType> queryTypes) {
        if (queryTypes == null || queryTypes.isEmpty()) {
            return EnumSet.of(RecallQueryType.ALL);
        }
        return EnumSet.copyOf(queryTypes);
    }

    /**
     * Any of these types enables field recall; the measure or dimension split is then applied per
     * field by acceptField.
     */
    private boolean supportsField(Set<RecallQueryType> queryTypes) {
        return queryTypes.contains(RecallQueryType.ALL)
                || queryTypes.contains(RecallQueryType.DIMENSION_FIELD)
                || queryTypes.contains(RecallQueryType.MEASURE_FIELD);
    }

    /**
     * This gates member recall in both the direct pass and the global-synonym pass.
     */
    private boolean supportsDimensionMember(Set<RecallQueryType> queryTypes) {
        return queryTypes.contains(RecallQueryType.ALL)
                || queryTypes.contains(RecallQueryType.DIMENSION_MEMBER);
    }

    private int resolveTopK(int topK) {
        return topK > 0 ? topK : DEFAULT_TOP_K;
    }

    private int resolveTextLength(RecallItem result) {
        return result.getText() == null ? 0 : result.getText().length();
    }

    /**
     * A missing start index maps to Integer.MAX_VALUE, so such items sort after positioned ones.
     */
    private int resolveStartIndex(RecallItem result) {
        return result.getStartIndex() == null ? Integer.MAX_VALUE : result.getStartIndex();
    }

    private int resolveEndIndex(RecallItem result) {
        return result.getEndIndex() == null ? Integer.MAX_VALUE : result.getEndIndex();
    }

    /**
     * Both indexes missing gives length 0, while a missing end alone gives a very large length
     * that wins length comparisons.
     */
    private int resolveIntervalLength(RecallItem result) {
        return resolveEndIndex(result) - resolveStartIndex(result);
    }

    /**
     * Uses the same FIELD_TYPE_NUMERIC rule as acceptField, and returns an empty string when there
     * is no source.
     */
    private String resolveValueType(KnowledgeSource source) {
        if (source == null) {
            return "";
        }
        return FIELD_TYPE_NUMERIC.equals(source.getFieldType()) ? "measure" : "dimension";
    }

    private String stringValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns an empty string when every value is null or empty.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Pairs the text searched for in the query with the value reported when it is found, plus the
     * source copy the result is built from; for a plain field or member both texts are the same.
     */
    private static final class Candidate {

        /**
         * 匹配词
         */
        private final String matchText;

        /**
         * 解析结果值（标准值）
         */
        private final String standardText;

        /**
         * 知识来源
         */
        private final KnowledgeSource source;

        private Candidate(String matchText, String standardText, KnowledgeSource source) {
            this.matchText = matchText;
            this.standardText = standardText;
            this.source = source;
        }

        public String getMatchText() {
            return matchText;
        }

        public String getStandardText() {
            return standardText;
        }

        public KnowledgeSource getSource() {
            return source;
        }
    }

    /**
     * Holds one global synonym. The mapping word is matched in the query, and the standard word is
     * used to find fields and members and becomes the recalled content.
     */
    private static final class GlobalSynonymCandidate {

        /**
         * 映射词（原词）
         */
        private final String mappingWord;

        /**
         * 标准词
         */
        private final String standardWord;

        private GlobalSynonymCandidate(String mappingWord, String standardWord) {
            this.mappingWord = mappingWord;
            this.standardWord = standardWord;
        }

        public String getMappingWord() {
            return mappingWord;
        }

        public String getStandardWord() {
            return standardWord;
        }

    }

}
