/*
 * Contract for caching built TF-IDF indexes by key: lookup, store, removal and usage statistics.
 */
package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

public interface TFIDFIndexCache {
    TFIDFIndex get(TFIDFIndexKey key);

    void put(TFIDFIndexKey key, TFIDFIndex index);

    void invalidate(TFIDFIndexKey key);

    TFIDFCacheStats stats();
}
