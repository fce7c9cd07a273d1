/*
 * Finds which knowledge entries appear in a user query and returns them as RecallItems, split into
 * exact and fuzzy hits. match tokenizes the query once, then passes each KnowledgeData with the
 * tokens and a minimum score of 0.33 to TextRecallUtils.findBestMatch. Each hit becomes an item
 * carrying a copy of the data's source, and the item is filed into an exact map or a fuzzy map
 * keyed by source identity. The two maps are then deduplicated by span, and overlapping query
 * spans are reduced to the longer span. The survivors are ranked by score, and each kind is capped
 * at topK, with exact items placed before fuzzy ones. The matcher keeps no state between calls.
 */
package com.dornemex.abi.ai.recall.domain.support;

import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyType;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallContext;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.recall.util.TextRecallUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 后处理文本匹配器。
 */
public class TextRecallMatcher {

    /**
     * Used when the context's topK is zero or negative.
     */
    private static final int DEFAULT_TOP_K = 10;

    private static final float DEFAULT_MIN_SCORE = 0.33F;

    /**
     * A field-type code of "1" is labelled "measure" in the span key, and any other value is
     * labelled "dimension".
     */
    private static final String FIELD_TYPE_NUMERIC = "1";

    /**
     * Label for dimension-member sources; match keys of this type also include the content, so
     * different members stay separate.
     */
    private static final String LEGACY_TYPE_DIMENSION_VALUE = "dimensionValue";

    public List<RecallItem> match(RecallContext context, List<KnowledgeData> recallData) {
        // A null context, an empty query or no data all return an immutable empty list.
        if (context == null || isEmpty(context.getQuery()) || recallData == null || recallData.isEmpty()) {
            return Collections.emptyList();
        }
        List<TextRecallUtils.TokenSpan> tokens = TextRecallUtils.extractTokens(context.getQuery());
        if (tokens.isEmpty()) {
            return Collections.emptyList();
        }

        // Insertion-ordered maps keep recallData order, and the later stable sorts rely on that
        // order to break remaining ties.
        Map<String, RecallItem> exactMatches = new LinkedHashMap<String, RecallItem>();
        Map<String, RecallItem> fuzzyMatches = new LinkedHashMap<String, RecallItem>();
        for (KnowledgeData data : recallData) {
            appendDataMatch(data, tokens, exactMatches, fuzzyMatches);
        }
        return mergeOverlappingMatches(exactMatches, fuzzyMatches, resolveTopK(context.getTopK()));
    }

    private void appendDataMatch(KnowledgeData data, List<TextRecallUtils.TokenSpan> tokens,
                                 Map<String, RecallItem> exactMatches,
                                 Map<String, RecallItem> fuzzyMatches) {
        if (data == null || isEmpty(data.getContent())) {
            return;
        }
        // A null result means findBestMatch returned no span for this content.
        TextRecallUtils.MatchMeta matchMeta = TextRecallUtils.findBestMatch(data.getContent(), tokens, DEFAULT_MIN_SCORE);
        if (matchMeta == null) {
            return;
        }

        RecallItem item = new RecallItem();
        // The standard word is shown when present; the raw matched content is kept on the source
        // copy as recalledContent.
        item.setContent(resolveStandardText(data));
        // Working on a copy keeps setRecalledContent from changing the source object held by the
        // KnowledgeData. A non-null data-level source type replaces the source's own type.
        item.setSource(cloneSource(data.getSource(), data.getSourceType()));
        if (item.getSource() != null) {
            item.getSource().setRecalledContent(data.getContent());
        }
        item.setScore(matchMeta.getScore());
        item.setText(matchMeta.getText());
        item.setStartIndex(matchMeta.getStartIndex());
        item.setEndIndex(matchMeta.getEndIndex());
        item.setRecallType(matchMeta.isExactMatch() ? RecallStrategyType.EXACT : RecallStrategyType.FUZZY);
        addMatch(item, exactMatches, fuzzyMatches);
    }

    private String resolveStandardText(KnowledgeData data) {
        return isEmpty(data.getStandardWord()) ? data.getContent() : data.getStandardWord();
    }

    private void addMatch(RecallItem item, Map<String, RecallItem> exactMatches, Map<String, RecallItem> fuzzyMatches) {
        // Exact beats fuzzy under the same key: an exact hit removes the fuzzy entry, and a later
        // fuzzy hit is ignored, so the input order does not decide which kind survives.
        String key = buildMatchKey(item);
        if (item.getRecallType() == RecallStrategyType.EXACT) {
            fuzzyMatches.remove(key);
            exactMatches.merge(key, item, this::chooseBetter);
            return;
        }
        if (exactMatches.containsKey(key)) {
            return;
        }
        fuzzyMatches.merge(key, item, this::chooseBetter);
    }

    private RecallItem chooseBetter(RecallItem left, RecallItem right) {
        // A higher score wins; on equal scores the longer matched text wins, then the earlier
        // start. On a full tie the left item, the one already in the map, is kept. For example,
        // two scores of 0.8 with texts of length 3 and 2 keep the length-3 item.
        int scoreCompare = Float.compare(right.getScore(), left.getScore());
        if (scoreCompare != 0) {
            return scoreCompare > 0 ? right : left;
        }
        int lengthCompare = Integer.compare(resolveTextLength(right), resolveTextLength(left));
        if (lengthCompare != 0) {
            return lengthCompare > 0 ? right : left;
        }
        // A missing start index counts as Integer.MAX_VALUE, so an item with a start index beats
        // one without.
        return resolveStartIndex(right) < resolveStartIndex(left) ? right : left;
    }

    /**
     * 按起始位置排序后合并重叠区间（保留较长的区间），再分别对精确与模糊结果截取前 limit 个。
     */
    private List<RecallItem> mergeOverlappingMatches(Map<String, RecallItem> exactMatches,
                                                     Map<String, RecallItem> fuzzyMatches,
                                                     int limit) {
        // Items with the same content, span, type and value type collapse to one before merging;
        // exact items are added first, so they win these collisions.
        List<RecallItem> allItems = deduplicateBySpanAndSemantic(exactMatches, fuzzyMatches);
        if (allItems.isEmpty()) {
            return Collections.emptyList();
        }

        // Sorting by start lets the loop compare each item only with the last kept one; items
        // without a start sort last.
        allItems.sort(Comparator.comparingInt(this::resolveStartIndex));
        List<RecallItem> mergedItems = new ArrayList<RecallItem>();
        RecallItem current = allItems.get(0);
        mergedItems.add(current);

        // Example: current [0,4] and next [1,3] are contained, so current stays. Next [0,4] has
        // equal length, so both stay. Next [3,8] overlaps partly and is longer, so it replaces
        // current.
        for (int i = 1; i < allItems.size(); i++) {
            RecallItem next = allItems.get(i);
            if (isFullyOverlapping(current, next)) {
                current = mergeFullyOverlapping(mergedItems, current, next);
                continue;
            }
            // An end index equal to the next start index counts as overlap here.
            if (resolveEndIndex(current) >= resolveStartIndex(next)) {
                current = mergePartiallyOverlapping(mergedItems, current, next);
                continue;
            }
            mergedItems.add(next);
            current = next;
        }

        // Any recall type other than EXACT goes to the fuzzy list.
        List<RecallItem> exactItems = new ArrayList<RecallItem>();
        List<RecallItem> fuzzyItems = new ArrayList<RecallItem>();
        for (RecallItem item : mergedItems) {
            if (item.getRecallType() == RecallStrategyType.EXACT) {
                exactItems.add(item);
            } else {
                fuzzyItems.add(item);
            }
        }

        // Each kind is capped separately, so up to twice the limit can be returned, with exact
        // items first.
        List<RecallItem> result = new ArrayList<RecallItem>();
        result.addAll(limitItems(exactItems, limit));
        result.addAll(limitItems(fuzzyItems, limit));
        return result;
    }

    private List<RecallItem> deduplicateBySpanAndSemantic(Map<String, RecallItem> exactMatches,
                                                          Map<String, RecallItem> fuzzyMatches) {
        Map<String, RecallItem> distinct = new LinkedHashMap<String, RecallItem>();
        appendDistinctItems(distinct, exactMatches);
        appendDistinctItems(distinct, fuzzyMatches);
        return new ArrayList<RecallItem>(distinct.values());
    }

    private void appendDistinctItems(Map<String, RecallItem> distinct, Map<String, RecallItem> source) {
        if (source == null || source.isEmpty()) {
            return;
        }
        for (RecallItem item : source.values()) {
            distinct.putIfAbsent(buildSpanDistinctKey(item), item);
        }
    }

    /**
     * The source id is not part of this key, so the same content at the same span from two sources
     * counts once.
     */
    private String buildSpanDistinctKey(RecallItem item) {
        return stringValue(item.getContent()) + "|" +
                resolveStartIndex(item) + "|" +
                resolveEndIndex(item) + "|" +
                resolveLegacyType(item.getSource()) + "|" +
                resolveValueType(item.getSource());
    }

    private RecallItem mergeFullyOverlapping(List<RecallItem> mergedItems, RecallItem current, RecallItem next) {
        int currentLength = resolveIntervalLength(current);
        int nextLength = resolveIntervalLength(next);
        // Since current is always the last kept item, removing the last element replaces current
        // with the longer interval.
        if (nextLength > currentLength) {
            mergedItems.remove(mergedItems.size() - 1);
            mergedItems.add(next);
            return next;
        }
        // Equal length together with containment means identical bounds, so both items are kept as
        // separate results.
        if (nextLength == currentLength) {
            mergedItems.add(next);
        }
        return current;
    }

    private RecallItem mergePartiallyOverlapping(List<RecallItem> mergedItems, RecallItem current, RecallItem next) {
        // On partial overlap only a strictly longer next item replaces current; otherwise next is
        // dropped.
        if (resolveIntervalLength(next) > resolveIntervalLength(current)) {
            mergedItems.remove(mergedItems.size() - 1);
            mergedItems.add(next);
            return next;
        }
        return current;
    }

    private boolean isFullyOverlapping(RecallItem current, RecallItem next) {
        return (resolveStartIndex(next) >= resolveStartIndex(current) && resolveEndIndex(next) <= resolveEndIndex(current))
                || (resolveStartIndex(current) >= resolveStartIndex(next) && resolveEndIndex(current) <= resolveEndIndex(next));
    }

    private List<RecallItem> limitItems(List<RecallItem> items, int limit) {
        if (items == null || items.isEmpty()) {
            return Collections.emptyList();
        }
        // Sorts the passed list in place: score descending, then longer matched text, then content
        // alphabetically, with null content last.
        items.sort(Comparator.comparing(RecallItem::getScore)
                .reversed()
                .thenComparing(item -> resolveTextLength(item), Comparator.reverseOrder())
                .thenComparing(RecallItem::getContent, Comparator.nullsLast(String::compareTo)));
        // The sublist is copied so the result does not depend on the sorted backing list.
        return items.size() > limit ? new ArrayList<RecallItem>(items.subList(0, limit)) : items;
    }

    private String buildMatchKey(RecallItem item) {
        KnowledgeSource source = item.getSource();
        String typeKey = resolveLegacyType(source);
        // The id part prefers the field id, then the source id, then the content; without a source
        // the content alone is used.
        String idKey = source == null
                ? item.getContent()
                : firstNonEmpty(source.getFieldId(), source.getSourceId(), item.getContent());
        // Dimension-member keys add the content so different members of one field stay distinct;
        // other types keep one item per field or source.
        if (LEGACY_TYPE_DIMENSION_VALUE.equals(typeKey)) {
            return typeKey + "|" + idKey + "|" + item.getContent();
        }
        return typeKey + "|" + idKey;
    }

    private String resolveLegacyType(KnowledgeSource source) {
        if (source == null || source.getSourceType() == null) {
            return "unknown";
        }
        // A field and its synonym share the label "nameConfig", and so compete for one key; a
        // member and its synonym likewise share one label.
        switch (source.getSourceType()) {
            case FIELD:
            case FIELD_SYNONYM:
                return "nameConfig";
            case DIM_MEMBER:
            case DIM_MEMBER_SYNONYM:
                return LEGACY_TYPE_DIMENSION_VALUE;
            default:
                // Other source types fall back to their own code string.
                return source.getSourceType().getCodeStr();
        }
    }

    private KnowledgeSource cloneSource(KnowledgeSource source, KnowledgeSourceType sourceType) {
        if (source == null) {
            return null;
        }
        KnowledgeSource copy = new KnowledgeSource();
        copy.setSourceType(sourceType == null ? source.getSourceType() : sourceType);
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

    private int resolveTopK(int topK) {
        return topK > 0 ? topK : DEFAULT_TOP_K;
    }

    private int resolveTextLength(RecallItem item) {
        return item.getText() == null ? 0 : item.getText().length();
    }

    private int resolveStartIndex(RecallItem item) {
        // A missing start index sorts last and loses ties in chooseBetter.
        return item.getStartIndex() == null ? Integer.MAX_VALUE : item.getStartIndex();
    }

    private int resolveEndIndex(RecallItem item) {
        return item.getEndIndex() == null ? Integer.MAX_VALUE : item.getEndIndex();
    }

    private int resolveIntervalLength(RecallItem item) {
        // Example: start 3 and end 7 give 4; with both indices missing the length is 0.
        return resolveEndIndex(item) - resolveStartIndex(item);
    }

    private String resolveValueType(KnowledgeSource source) {
        if (source == null) {
            return "";
        }
        return FIELD_TYPE_NUMERIC.equals(source.getFieldType()) ? "measure" : "dimension";
    }

    private String stringValue(String value) {
        return value == null ? "" : value;
    }

    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        // Returns an empty string when every value is null or empty, so callers never receive
        // null.
        return "";
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
