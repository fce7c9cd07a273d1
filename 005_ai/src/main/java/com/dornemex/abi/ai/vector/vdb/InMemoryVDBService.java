/*
 * Keeps chunk vectors in a concurrent map keyed by chunk id and answers queries by brute-force
 * cosine similarity over every entry that passes the query's id and filter sets. Storing puts a
 * separate Chunk copy and a double-widened vector into the map, and search results carry fresh
 * copies too. Ranking sorts by score descending, then exact vector match, then chunk id, before
 * cutting to topK, numbering ranks and optionally dropping low scores. The superclass gets a
 * wrapper with a null client, which the methods shown here never call.
 */
package com.dornemex.abi.ai.vector.vdb;

import com.dornemex.abi.ai.vector.entity.Chunk;
import com.dornemex.abi.ai.vector.entity.VectorChunk;
import com.dornemex.abi.ai.vector.entity.VectorQuery;
import com.dornemex.abi.ai.vector.entity.VectorResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 内存 VDB 服务，数据仅保存在 JVM 内存中。
 */
public class InMemoryVDBService extends VDBService {

    private static final String SCORE_FROM = "embedding";
    private static final String SIMILARITY_TYPE = "COSINE";

    private final int dimension;
    /**
     * Keyed by chunk id, so storing a chunk whose id is already present replaces the earlier
     * entry.
     */
    private final Map<String, StoredVector> vectors = new ConcurrentHashMap<>();

    public InMemoryVDBService(int dimension, String collectionName) {
        // The wrapper carries the same dimension with no client behind it; validation here uses
        // this class's own dimension field.
        super(new VDBClientWrapper(null, dimension, "in-memory"), collectionName);
        this.dimension = dimension;
    }

    @Override
    public List<VectorResult> search(VectorQuery query) {
        validateQuery(query);
        double[] queryVector = toDoubleArray(query.getQueryVector());
        Collection<StoredVector> candidates = filterCandidates(query);
        if (candidates.isEmpty()) {
            return Collections.emptyList();
        }

        List<SearchCandidate> results = new ArrayList<>(candidates.size());
        for (StoredVector storedVector : candidates) {
            VectorResult result = new VectorResult();
            result.setChunk(copyChunk(storedVector.chunk));
            // Cosine lies in [-1, 1] and is narrowed to float; it is 0 when either vector is all
            // zeros.
            result.setScore((float) cosineSimilarity(queryVector, storedVector.vector));
            result.setScoreFrom(SCORE_FROM);
            result.setSimilarityType(SIMILARITY_TYPE);
            results.add(new SearchCandidate(result, isExactMatch(queryVector, storedVector.vector)));
        }

        results.sort(this::compareSearchCandidate);
        // Clamps to the candidate count, e.g. topK 10 over 3 candidates yields 3 results.
        int topK = Math.min(query.getTopK(), results.size());
        List<VectorResult> topResults = new ArrayList<>(topK);
        for (int i = 0; i < topK; i++) {
            topResults.add(results.get(i).result);
        }
        // Ranks are 1-based and set before the score cut; because the list is sorted by score
        // descending, that cut only removes a tail, so the remaining ranks still run 1..m.
        for (int i = 0; i < topResults.size(); i++) {
            topResults.get(i).setRank(i + 1);
        }

        // The threshold applies only when positive and not Float.MAX_VALUE; e.g. 0.8 keeps scores
        // of at least 0.8, while 0 or a negative value keeps everything.
        if (query.getLimitScore() > 0 && query.getLimitScore() != Float.MAX_VALUE) {
            return topResults.stream()
                    .filter(scored -> scored.getScore() >= query.getLimitScore())
                    .collect(Collectors.toList());
        }
        return topResults;
    }

    @Override
    public void store(VectorChunk vectorChunk) {
        // Unlike storeBatch, a single null chunk is an error rather than skipped.
        if (vectorChunk == null || vectorChunk.getChunk() == null) {
            throw new IllegalArgumentException("Vector chunk cannot be null");
        }
        validateVector(vectorChunk);
        doStore(Collections.singletonList(vectorChunk));
    }

    @Override
    public void storeBatch(List<VectorChunk> vectorChunks) {
        if (vectorChunks == null || vectorChunks.isEmpty()) {
            return;
        }
        // All vectors are validated before doStore runs, so one wrong-dimension vector throws and
        // stores none of the batch; null entries are silently skipped.
        List<VectorChunk> validChunks = new ArrayList<>(vectorChunks.size());
        for (VectorChunk vectorChunk : vectorChunks) {
            if (vectorChunk == null || vectorChunk.getChunk() == null) {
                continue;
            }
            validateVector(vectorChunk);
            validChunks.add(vectorChunk);
        }
        doStore(validChunks);
    }

    @Override
    public void delete(List<String> chunkIds) {
        if (chunkIds == null || chunkIds.isEmpty()) {
            return;
        }
        for (String chunkId : chunkIds) {
            if (chunkId != null) {
                // Unknown ids are ignored without error.
                vectors.remove(chunkId);
            }
        }
    }

    @Override
    public long deleteByKnowledgeId(String knowledgeId) {
        if (knowledgeId == null || knowledgeId.isEmpty()) {
            return 0;
        }
        // Ids are gathered first so the returned count equals the number of entries matched in
        // this scan.
        List<String> matchedIds = vectors.values().stream()
                .filter(storedVector -> knowledgeId.equals(storedVector.chunk.getKnowledgeId()))
                .map(storedVector -> storedVector.chunk.getId())
                .collect(Collectors.toList());
        delete(matchedIds);
        return matchedIds.size();
    }

    @Override
    public void close() {
        // Clears every stored vector.
        vectors.clear();
    }

    @Override
    public synchronized void initialize() {
        // 内存版无远端服务，无需初始化。
    }

    private void doStore(List<VectorChunk> vectorChunks) {
        for (VectorChunk vectorChunk : vectorChunks) {
            Chunk chunk = vectorChunk.getChunk();
            String id = chunk.getId();
            if (id == null || id.isEmpty()) {
                // A blank id gets a random 32-character hex id that is also written back to the
                // caller's chunk, so the caller can later delete or filter by it.
                id = UUID.randomUUID().toString().replace("-", "");
                chunk.setId(id);
            }
            vectors.put(id, new StoredVector(copyChunk(chunk), toDoubleArray(vectorChunk.getVector())));
        }
    }

    /**
     * Criteria are ANDed across the three sets and ORed within one; an empty set imposes no
     * restriction, e.g. knowledgeIds {A, B} with no other criteria keeps every chunk of A or B.
     */
    private Collection<StoredVector> filterCandidates(VectorQuery query) {
        Set<String> knowledgeIds = toSet(query.getKnowledgeIds());
        Set<String> chunkIds = toSet(query.getChunkIds());
        Set<String> filters = toSet(query.getFilters());
        return vectors.values().stream()
                .filter(storedVector -> knowledgeIds.isEmpty()
                        || knowledgeIds.contains(storedVector.chunk.getKnowledgeId()))
                .filter(storedVector -> chunkIds.isEmpty() || chunkIds.contains(storedVector.chunk.getId()))
                .filter(storedVector -> filters.isEmpty()
                        || filters.contains(storedVector.chunk.getFilter()))
                .collect(Collectors.toList());
    }

    /**
     * Null and empty entries are dropped, so a list holding only empty strings yields an empty set
     * and lifts that restriction entirely.
     */
    private Set<String> toSet(List<String> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptySet();
        }
        return values.stream()
                .filter(value -> value != null && !value.isEmpty())
                .collect(Collectors.toSet());
    }

    private void validateQuery(VectorQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }
        if (query.getQueryVector() == null) {
            throw new IllegalArgumentException("Query vector cannot be null");
        }
        // topK must be in 1..1000, and the query vector length must equal this store's dimension.
        if (query.getTopK() <= 0 || query.getTopK() > 1000) {
            throw new IllegalArgumentException("Invalid topK value: " + query.getTopK());
        }
        if (query.getQueryVector().size() != dimension) {
            throw new IllegalArgumentException(
                    "Invalid query vector dimension: expected=" + dimension
                            + ", actual=" + query.getQueryVector().size());
        }
    }

    private void validateVector(VectorChunk vectorChunk) {
        if (vectorChunk.getVector() == null) {
            throw new IllegalArgumentException("Vector cannot be null");
        }
        if (vectorChunk.getVector().size() != dimension) {
            throw new IllegalArgumentException(
                    "Invalid vector dimension: expected=" + dimension
                            + ", actual=" + vectorChunk.getVector().size());
        }
    }

    private double[] toDoubleArray(List<Float> vector) {
        double[] doubles = new double[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            // A null element throws NullPointerException on unboxing.
            doubles[i] = vector.get(i).floatValue();
        }
        return doubles;
    }

    /**
     * Both arrays are dimension-checked on the way in, so looping over the left length covers
     * both; e.g. [1,0] against [1,1] gives 1 / (1 × √2) ≈ 0.707.
     */
    private double cosineSimilarity(double[] left, double[] right) {
        double dot = 0;
        double leftNorm = 0;
        double rightNorm = 0;
        for (int i = 0; i < left.length; i++) {
            dot += left[i] * right[i];
            leftNorm += left[i] * left[i];
            rightNorm += right[i] * right[i];
        }
        if (leftNorm == 0 || rightNorm == 0) {
            return 0;
        }
        return dot / (Math.sqrt(leftNorm) * Math.sqrt(rightNorm));
    }

    private int compareSearchCandidate(SearchCandidate left, SearchCandidate right) {
        // Arguments are swapped so that higher scores sort first.
        int scoreCompare = Float.compare(right.result.getScore(), left.result.getScore());
        if (scoreCompare != 0) {
            return scoreCompare;
        }
        // Among equal scores an identical vector wins; e.g. [1,1] and [2,2] both score 1.0 against
        // query [1,1], but only [1,1] is an exact match.
        if (left.exactMatch != right.exactMatch) {
            return left.exactMatch ? -1 : 1;
        }
        // Final tiebreak is chunk id ascending with null ids last, making the order deterministic.
        return compareChunkId(left.result.getChunk(), right.result.getChunk());
    }

    private boolean isExactMatch(double[] queryVector, double[] candidateVector) {
        if (queryVector.length != candidateVector.length) {
            return false;
        }
        for (int i = 0; i < queryVector.length; i++) {
            // Double.compare treats 0.0 and -0.0 as different and NaN as equal to NaN.
            if (Double.compare(queryVector[i], candidateVector[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    private int compareChunkId(Chunk left, Chunk right) {
        String leftId = left == null ? null : left.getId();
        String rightId = right == null ? null : right.getId();
        if (leftId == null && rightId == null) {
            return 0;
        }
        if (leftId == null) {
            return 1;
        }
        if (rightId == null) {
            return -1;
        }
        return leftId.compareTo(rightId);
    }

    /**
     * Copies the five fields into a new Chunk; the extend value is passed through as getExtend
     * returns it, without copying here.
     */
    private Chunk copyChunk(Chunk source) {
        Chunk target = new Chunk();
        target.setId(source.getId());
        target.setContent(source.getContent());
        target.setKnowledgeId(source.getKnowledgeId());
        target.setFilter(source.getFilter());
        target.setExtend(source.getExtend());
        return target;
    }

    /**
     * Holds the exact-match flag alongside a result purely for sorting; it is not exposed in the
     * returned VectorResult.
     */
    private static final class SearchCandidate {
        private final VectorResult result;
        private final boolean exactMatch;

        private SearchCandidate(VectorResult result, boolean exactMatch) {
            this.result = result;
            this.exactMatch = exactMatch;
        }
    }

    /**
     * Pairs the stored chunk copy with its vector widened to doubles, so each search avoids
     * re-converting the Float list.
     */
    private static final class StoredVector {
        private final Chunk chunk;
        private final double[] vector;

        private StoredVector(Chunk chunk, double[] vector) {
            this.chunk = chunk;
            this.vector = vector;
        }
    }
}
