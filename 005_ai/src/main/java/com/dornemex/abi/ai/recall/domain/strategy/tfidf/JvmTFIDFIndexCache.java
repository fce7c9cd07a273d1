/*
 * Keeps built TF-IDF indexes in memory per key inside one JVM, behind a lazily created shared
 * instance whose size and TTL come from TFIDFCacheProperties. Every read, write, removal and stats
 * call synchronizes on the cache object, and that lock also guards the hit and miss counters.
 * Entries expire lazily: get compares an entry's age with the TTL and drops it when stale, while
 * stats still counts stale entries that no one has read since they expired.
 */
package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

import java.util.Map;

import kd.bos.util.LRUCacheMap;

public class JvmTFIDFIndexCache implements TFIDFIndexCache {
    private static final int DEFAULT_MAX_ENTRIES = 256;
    private static final int DEFAULT_TTL_MINUTES = 30;
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed cache.
     */
    private static volatile JvmTFIDFIndexCache instance;

    private final Map<TFIDFIndexKey, TFIDFIndex> cache;
    private final long ttlMillis;
    private long hitCount;
    private long missCount;

    public JvmTFIDFIndexCache() {
        this(DEFAULT_MAX_ENTRIES, DEFAULT_TTL_MINUTES);
    }

    public JvmTFIDFIndexCache(int maxEntries) {
        this(maxEntries, DEFAULT_TTL_MINUTES);
    }

    /**
     * Non-positive arguments fall back to the class defaults, so maxEntries 0 gives 256, and
     * ttlMinutes 30 becomes 30 * 60 * 1000 = 1,800,000 ms; the 60L factor widens the product to
     * long before it can overflow int.
     */
    public JvmTFIDFIndexCache(int maxEntries, int ttlMinutes) {
        int size = maxEntries > 0 ? maxEntries : DEFAULT_MAX_ENTRIES;
        this.cache = new LRUCacheMap(size);
        this.ttlMillis = (ttlMinutes > 0 ? ttlMinutes : DEFAULT_TTL_MINUTES) * 60L * 1000L;
    }

    public static JvmTFIDFIndexCache getInstance() {
        if (instance == null) {
            synchronized (JvmTFIDFIndexCache.class) {
                if (instance == null) {
                    TFIDFCacheProperties properties = new TFIDFCacheProperties();
                    instance = new JvmTFIDFIndexCache(properties.getMaxEntries(), properties.getTtlMinutes());
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized TFIDFIndex get(TFIDFIndexKey key) {
        TFIDFIndex index = cache.get(key);
        if (index == null) {
            missCount++;
            return null;
        }
        // The age counts from when the index was built, not from when it was put here, so a stale
        // hit is removed and reported as a miss.
        if (index.isExpired(ttlMillis)) {
            cache.remove(key);
            missCount++;
            return null;
        }
        hitCount++;
        return index;
    }

    @Override
    public synchronized void put(TFIDFIndexKey key, TFIDFIndex index) {
        if (key == null || index == null) {
            return;
        }
        cache.put(key, index);
    }

    @Override
    public synchronized void invalidate(TFIDFIndexKey key) {
        if (key != null) {
            cache.remove(key);
        }
    }

    @Override
    public synchronized TFIDFCacheStats stats() {
        long candidateCount = 0L;
        long estimatedBytes = 0L;
        // Walks every cached index, so the cost grows with the number of entries, and expired
        // entries that have not been read yet are included.
        for (TFIDFIndex index : cache.values()) {
            candidateCount += index.getCandidateData().size();
            estimatedBytes += index.getEstimatedBytes();
        }
        return new TFIDFCacheStats(cache.size(), candidateCount, estimatedBytes, hitCount, missCount);
    }
}
