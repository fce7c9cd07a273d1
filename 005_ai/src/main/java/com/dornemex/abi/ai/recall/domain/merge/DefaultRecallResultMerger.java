/*
 * Merges recall results from several strategies into one ranked list. Each item is keyed by
 * RecallItemKeyBuilder, and when two items share a key chooseBetter keeps one of them. The
 * survivors are sorted by strategy rank, then by score descending, then by content, and cut to
 * topK. A strategy's rank is its position in STRATEGY_PRIORITY, looked up through priorityRanks,
 * which the constructor builds once.
 */
package com.dornemex.abi.ai.recall.domain.merge;

import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyType;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.ai.recall.model.RecallResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultRecallResultMerger implements RecallResultMerger {

    /**
     * Lower index means higher priority: EXACT is 0, VECTOR 1, TFIDF 2 and FUZZY 3, and rank()
     * gives any type not listed here a rank of 4.
     */
    private static final List<RecallStrategyType> STRATEGY_PRIORITY = Arrays.asList(
            RecallStrategyType.EXACT,
            RecallStrategyType.VECTOR,
            RecallStrategyType.TFIDF,
            RecallStrategyType.FUZZY
    );

    private final RecallItemKeyBuilder keyBuilder;
    private final Map<RecallStrategyType, Integer> priorityRanks;

    public DefaultRecallResultMerger() {
        this(new RecallItemKeyBuilder());
    }

    /**
     * Package-private so that a different key builder can be passed in; the rank map depends only
     * on the static list above.
     */
    DefaultRecallResultMerger(RecallItemKeyBuilder keyBuilder) {
        this.keyBuilder = keyBuilder;
        this.priorityRanks = buildPriorityRanks();
    }

    @Override
    public RecallResult merge(List<RecallResult> recallResults, int topK) {
        if (recallResults == null || recallResults.isEmpty()) {
            return RecallResult.empty();
        }

        // LinkedHashMap keeps keys in first-seen order, but the sort below decides the final
        // order.
        Map<String, RecallItem> merged = new LinkedHashMap<String, RecallItem>();
        for (RecallResult recallResult : recallResults) {
            if (recallResult == null) {
                continue;
            }
            for (RecallItem item : recallResult.getItems()) {
                if (item == null) {
                    continue;
                }
                String key = keyBuilder.build(item);
                // The builder returns null only when its rules find no key and the content is null
                // too, so this fallback also yields null; all such items then merge under the null
                // key.
                if (key == null) {
                    key = item.getContent();
                }
                // A new key stores the item as it is; on a collision chooseBetter picks the
                // winner, so an EXACT item beats a TFIDF item with the same key whatever their
                // scores.
                merged.merge(key, item, this::chooseBetter);
            }
        }

        List<RecallItem> items = new ArrayList<RecallItem>(merged.values());
        // Example: a TFIDF item scoring 0.9 still sorts after an EXACT item scoring 0.2, because
        // rank is compared first; items with null content sort last among equal rank and score.
        items.sort(Comparator.comparingInt((RecallItem item) -> rank(item.getRecallType()))
                .thenComparing(RecallItem::getScore, Comparator.reverseOrder())
                .thenComparing(RecallItem::getContent, Comparator.nullsLast(String::compareTo)));

        // A topK of zero or below means no limit; with 7 items and topK 3, only the first three
        // are kept.
        int limit = topK > 0 ? topK : items.size();
        if (items.size() > limit) {
            // The sublist is copied so the result does not hold a view onto the full list.
            items = new ArrayList<RecallItem>(items.subList(0, limit));
        }
        return new RecallResult(items);
    }

    /**
     * The left item is the one already in the map; on equal rank it survives unless the right
     * score is strictly greater, so equal scores keep the first one seen.
     */
    private RecallItem chooseBetter(RecallItem left, RecallItem right) {
        int rankCompare = Integer.compare(rank(left.getRecallType()), rank(right.getRecallType()));
        if (rankCompare != 0) {
            return rankCompare < 0 ? left : right;
        }
        return right.getScore() > left.getScore() ? right : left;
    }

    /**
     * Null or unlisted types get STRATEGY_PRIORITY.size(), which is 4, so they rank after every
     * listed type.
     */
    private int rank(RecallStrategyType strategyType) {
        Integer rank = priorityRanks.get(strategyType);
        return rank == null ? STRATEGY_PRIORITY.size() : rank;
    }

    /**
     * A type's index in STRATEGY_PRIORITY becomes its rank in the map.
     */
    private static Map<RecallStrategyType, Integer> buildPriorityRanks() {
        Map<RecallStrategyType, Integer> ranks = new EnumMap<RecallStrategyType, Integer>(RecallStrategyType.class);
        for (int i = 0; i < STRATEGY_PRIORITY.size(); i++) {
            ranks.put(STRATEGY_PRIORITY.get(i), i);
        }
        return ranks;
    }
}
