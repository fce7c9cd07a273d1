/*
 * Holds one built TF-IDF index: the candidate records, each candidate's token list at the same
 * position, the corpus of document frequencies and a byte estimate, stamped with its creation time
 * for TTL checks. Both lists are copied into unmodifiable lists, while the corpus is kept exactly
 * as passed in.
 */
package com.dornemex.abi.ai.recall.domain.strategy.tfidf;

import com.dornemex.abi.ai.recall.model.KnowledgeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TFIDFIndex {
    private final List<KnowledgeData> candidates;
    private final List<List<String>> candidateTokens;
    private final TFIDFCorpus corpus;
    private final long estimatedBytes;
    private final long createdAtMillis;

    public TFIDFIndex(List<KnowledgeData> candidates, List<List<String>> candidateTokens,
                      TFIDFCorpus corpus, long estimatedBytes) {
        this.candidates = candidates == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(candidates));
        this.candidateTokens = copyTokens(candidateTokens);
        this.corpus = corpus;
        this.estimatedBytes = estimatedBytes;
        // The TTL clock starts here at build time, not when a cache stores the index.
        this.createdAtMillis = System.currentTimeMillis();
    }

    public List<KnowledgeData> getCandidateData() {
        return candidates;
    }

    public List<List<String>> getCandidateTokens() {
        return candidateTokens;
    }

    public TFIDFCorpus getCorpus() {
        return corpus;
    }

    public long getEstimatedBytes() {
        return estimatedBytes;
    }

    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    /**
     * Uses strictly greater: for an index created at t=1,000 with a ttl of 1,800,000, the index is
     * still valid at t=1,801,000 and counts as expired from t=1,801,001.
     */
    public boolean isExpired(long ttlMillis) {
        return System.currentTimeMillis() - createdAtMillis > ttlMillis;
    }

    private List<List<String>> copyTokens(List<List<String>> tokens) {
        if (tokens == null || tokens.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<String>> copied = new ArrayList<>(tokens.size());
        for (List<String> item : tokens) {
            // A null inner list becomes an empty list instead of being dropped, so token lists
            // still line up with candidates by position.
            copied.add(item == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(item)));
        }
        return Collections.unmodifiableList(copied);
    }
}
