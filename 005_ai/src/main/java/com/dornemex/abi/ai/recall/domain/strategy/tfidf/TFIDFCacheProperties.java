/*
 * Supplies the TF-IDF recall and cache limits by reading each setting through SystemPropertyUtil
 * on every call, with a fixed default as fallback, so a changed property is seen on the next read.
 */
package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

import com.dornemex.abi.util.SystemPropertyUtil;

public class TFIDFCacheProperties {
    private static final String CANDIDATE_LIMIT_KEY = "abi.ai.recall.tfidf.candidate.limit";
    private static final String MAX_ENTRIES_KEY = "abi.ai.recall.tfidf.cache.maxEntries";
    private static final String MAX_ESTIMATED_BYTES_KEY = "abi.ai.recall.tfidf.cache.maxEstimatedBytes";
    private static final String TTL_MINUTES_KEY = "abi.ai.recall.tfidf.cache.ttlMinutes";

    private static final int DEFAULT_CANDIDATE_LIMIT = 10000;
    /**
     * JvmTFIDFIndexCache.getInstance takes its size from here, so with no setting that path gets
     * 128 entries rather than the cache class's own 256.
     */
    private static final int DEFAULT_MAX_ENTRIES = 128;
    private static final long DEFAULT_MAX_ESTIMATED_BYTES = 32L * 1024 * 1024;
    private static final int DEFAULT_TTL_MINUTES = 30;

    public int getCandidateLimit() {
        return SystemPropertyUtil.getTenantInt(CANDIDATE_LIMIT_KEY, DEFAULT_CANDIDATE_LIMIT);
    }

    public int getMaxEntries() {
        return SystemPropertyUtil.getTenantInt(MAX_ENTRIES_KEY, DEFAULT_MAX_ENTRIES);
    }

    public long getMaxEstimatedBytes() {
        // Read as text and parsed here; any parse failure returns the default of 32 * 1024 * 1024
        // = 33,554,432 bytes.
        String value = SystemPropertyUtil.getTenantProperty(MAX_ESTIMATED_BYTES_KEY,
                String.valueOf(DEFAULT_MAX_ESTIMATED_BYTES));
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return DEFAULT_MAX_ESTIMATED_BYTES;
        }
    }

    public int getTtlMinutes() {
        return SystemPropertyUtil.getTenantInt(TTL_MINUTES_KEY, DEFAULT_TTL_MINUTES);
    }
}
