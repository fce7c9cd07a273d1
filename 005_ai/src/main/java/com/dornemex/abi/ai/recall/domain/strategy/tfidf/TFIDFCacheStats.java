/*
 * Holds an immutable snapshot from stats(): the entry count, the candidates summed over all
 * entries, the summed size estimate, and the hit and miss counters.
 */
package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

public class TFIDFCacheStats {
    private final long entryCount;
    private final long candidateCount;
    private final long estimatedBytes;
    /**
     * In JvmTFIDFIndexCache the hits and misses accumulate for the life of the cache; invalidate
     * does not reset them.
     */
    private final long hitCount;
    private final long missCount;

    public TFIDFCacheStats(long entryCount, long candidateCount, long estimatedBytes, long hitCount, long missCount) {
        this.entryCount = entryCount;
        this.candidateCount = candidateCount;
        this.estimatedBytes = estimatedBytes;
        this.hitCount = hitCount;
        this.missCount = missCount;
    }

    public long getEntryCount() {
        return entryCount;
    }

    public long getCandidateCount() {
        return candidateCount;
    }

    public long getEstimatedBytes() {
        return estimatedBytes;
    }

    public long getHitCount() {
        return hitCount;
    }

    public long getMissCount() {
        return missCount;
    }
}
