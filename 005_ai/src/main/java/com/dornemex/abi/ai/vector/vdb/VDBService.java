/*
 * Stores and searches chunk embeddings in one named collection through a VDBClientWrapper, whose
 * dimension sizes the collection's vector field. Each data operation checks its input, lazily
 * creates the collection through ensureInitialized and initialize, then calls the client, and
 * rethrows any failure as a RuntimeException. Writes go through doStore, which flattens each
 * VectorChunk into a row whose values follow the field order declared in buildCollectionMeta.
 * Searches build an optional AND filter, turn the raw rows into ranked results with
 * VDBServiceConverter, and then drop results below the query's score threshold. The initialized
 * flag is the only mutable state shared between calls.
 */
package com.dornemex.abi.ai.vector.vdb;

import com.dornemex.abi.ai.vector.entity.Chunk;
import com.dornemex.abi.ai.vector.entity.VectorChunk;
import com.dornemex.abi.ai.vector.entity.VectorQuery;
import com.dornemex.abi.ai.vector.entity.VectorResult;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.vdb.Filter;
import kd.ai.vdb.objects.CollectionData;
import kd.ai.vdb.objects.CollectionMeta;
import kd.ai.vdb.objects.DataType;
import kd.ai.vdb.objects.FieldMeta;
import kd.ai.vdb.objects.IdFieldMeta;
import kd.ai.vdb.objects.VectorFieldMeta;
import kd.ai.vdb.objects.VectorSimilarity;

/**
 * Vector database service.
 * 
 * This service provides vector storage and retrieval capabilities on a
 * single collection through a VDB client.
 */
public class VDBService implements AutoCloseable {

    /**
     * storeBatch splits its input into inserts of at most this many rows; for example, 2500 chunks
     * become inserts of 1000, 1000 and 500.
     */
    private static final int BATCH_SIZE = 1000;
    private static final String VECTOR_FIELD_NAME = "vector";
    /**
     * Columns requested back from a search; the converter reads these same names, so they must
     * stay in line with the fields declared in buildCollectionMeta.
     */
    private static final String[] OUT_FIELDS = new String[]{"knowledgeId", "content", "filter", "extend"};
    private static final String FILTER_FIELD_NAME = "filter";

    private final VDBClientWrapper vdbClient;
    private final CollectionMeta collectionMeta;
    private final String collectionName;
    /**
     * Set to true before the collection is created and reset if creation fails, so a failed
     * creation is tried again on the next operation.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    private final VDBServiceConverter converter;

    /**
     * Create VDB service instance.
     * 
     * @param vdbClient The VDB client wrapper
     * @param collectionName The collection name
     */
    public VDBService(VDBClientWrapper vdbClient, String collectionName) {
        this.vdbClient = vdbClient;
        this.converter = new VDBServiceConverter();
        this.collectionName = collectionName;
        // buildCollectionMeta reads vdbClient.getDimension(), so the client field must already be
        // assigned when this runs.
        this.collectionMeta = this.buildCollectionMeta(collectionName);
    }

    /**
     * Build collection metadata for VDB.
     * 
     * @param collectionName The collection name
     * @return CollectionMeta configured for this service
     */
    private CollectionMeta buildCollectionMeta(String collectionName) {
        CollectionMeta collection = new CollectionMeta();
        collection.setName(collectionName);
        collection.addField(new IdFieldMeta());
        // The vector length comes from the client's dimension, the same value validateVector
        // checks on store, and similarity is cosine.
        collection.addField(new VectorFieldMeta(VECTOR_FIELD_NAME, DataType.DOUBLE, vdbClient.getDimension(), VectorSimilarity.COSINE));
        collection.addField(new FieldMeta("knowledgeId", DataType.STRING));
        collection.addField(new FieldMeta("content", DataType.STRING));
        collection.addField(new FieldMeta(FILTER_FIELD_NAME, DataType.STRING));
        // The declared field order is id, vector, knowledgeId, content, filter, extend, and
        // doStore appends each row's values in exactly this order.
        collection.addField(new FieldMeta("extend", DataType.STRING));
        return collection;
    }

    /**
     * Initialize the service and create collection if needed.
     */
    public synchronized void initialize() {
        // compareAndSet together with synchronized means only one caller attempts creation while
        // the flag is false.
        if (this.initialized.compareAndSet(false, true)) {
            try {
                LogUtil.info("Initializing vector database collection: " + this.collectionName);
                this.vdbClient.createCollection(this.collectionMeta);
                LogUtil.info("Successfully initialized vector database collection: " + this.collectionName);
            } catch (Exception e) {
                // A failure is only logged, so the calling operation continues and its own client
                // call reports the error; resetting the flag lets a later call retry creation.
                this.initialized.set(false);
                LogUtil.warn("Failed to initialize vector database collection: " + this.collectionName + ", " + e.getMessage());
            }
        }
    }

    /**
     * Search for similar vectors.
     * 
     * @param query The search query
     * @return List of similar vectors with scores
     */
    public List<VectorResult> search(VectorQuery query) {
        this.validateQuery(query);
        this.ensureInitialized();

        try {
            double[] destVector = this.toDoubleArray(query.getQueryVector());
            // Null when the query sets no knowledge, chunk or filter restriction, which means the
            // search is unfiltered.
            Filter filter = this.buildSearchFilter(query);
            CollectionData collectionData = this.vdbClient.search(this.collectionName, VECTOR_FIELD_NAME, destVector, query.getTopK(),
                    OUT_FIELDS, filter);
            List<VectorResult> results = this.converter.toVectorResults(collectionData);
            // A limitScore of zero or less returns the converter's list unchanged.
            List<VectorResult> filtered = this.filterByScore(results, query.getLimitScore());

            LogUtil.info(String.format("Search completed: total=%d, filtered=%d", results.size(), filtered.size()));
            return filtered;
        } catch (Exception e) {
            throw new RuntimeException("Vector search failed: " + e.getMessage(), e);
        }
    }

    /**
     * Store a single vector chunk.
     * 
     * @param vectorChunk The vector chunk to store
     */
    public void store(VectorChunk vectorChunk) {
        // A single store checks for null and for the vector dimension, whereas storeBatch skips
        // these checks and doStore just skips null entries.
        if (vectorChunk == null || vectorChunk.getChunk() == null) {
            throw new IllegalArgumentException("Vector chunk cannot be null");
        }

        this.validateVector(vectorChunk);
        this.ensureInitialized();

        try {
            // Wrapping the chunk in a one-element list lets single and batch stores share the same
            // row-building code.
            this.doStore(Collections.singletonList(vectorChunk));
            LogUtil.info("Stored vector chunk: id=" + vectorChunk.getChunk().getId());
        } catch (Exception e) {
            throw new RuntimeException("Store operation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Store multiple vector chunks in batches.
     * 
     * @param vectorChunks The vector chunks to store
     */
    public void storeBatch(List<VectorChunk> vectorChunks) {
        // A null or empty list is a no-op and does not trigger initialization.
        if (vectorChunks == null || vectorChunks.isEmpty()) {
            return;
        }

        this.ensureInitialized();

        try {
            for (int i = 0; i < vectorChunks.size(); i += BATCH_SIZE) {
                // Each sublist is inserted separately, so if a later batch fails, the batches
                // before it are already stored.
                List<VectorChunk> batch = vectorChunks.subList(i,
                        Math.min(vectorChunks.size(), i + BATCH_SIZE));
                this.doStore(batch);
            }
            LogUtil.info("Stored " + vectorChunks.size() + " vector chunks");
        } catch (Exception e) {
            throw new RuntimeException("Batch store operation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Delete vector chunks by IDs.
     * 
     * @param chunkIds List of chunk IDs to delete
     */
    public void delete(List<String> chunkIds) {
        if (chunkIds == null || chunkIds.isEmpty()) {
            return;
        }

        this.ensureInitialized();

        try {
            // The IDs are passed to the client as an Object array of the given strings, duplicates
            // included.
            Object[] idArray = chunkIds.toArray(new Object[0]);
            this.vdbClient.delete(this.collectionName, idArray);

            LogUtil.info("Deleted " + chunkIds.size() + " vector chunks from " + this.collectionName);
        } catch (Exception e) {
            throw new RuntimeException("Delete operation failed: " + e.getMessage(), e);
        }
    }

    /**
     * Delete vector chunks by knowledge ID using filter.
     * 
     * @param knowledgeId The knowledge ID to delete
     * @return Number of deleted records
     */
    public long deleteByKnowledgeId(String knowledgeId) {
        if (knowledgeId == null || knowledgeId.isEmpty()) {
            return 0;
        }

        this.ensureInitialized();

        try {
            // An equality filter on knowledgeId removes every chunk stored under that knowledge
            // entry, and the client's count is returned.
            Filter filter = Filter.equal("knowledgeId", knowledgeId);
            long count = this.vdbClient.delete(this.collectionName, filter);

            LogUtil.info("Deleted vectors by knowledgeId=" + knowledgeId + ", count=" + count);
            return count;
        } catch (Exception e) {
            throw new RuntimeException("Delete by knowledgeId failed: " + e.getMessage(), e);
        }
    }

    /**
     * Close the service and release resources.
     */
    @Override
    public void close() {
        try {
            // Close failures are logged and not thrown, so the caller always continues.
            this.vdbClient.close();
        } catch (Exception e) {
            LogUtil.warn("Failed to close vector database client, " + e);
        }
    }

    /**
     * Get the collection name used by this service.
     * 
     * @return The collection name
     */
    public String getCollectionName() {
        return this.collectionName;
    }

    /**
     * The flag is read without locking, and the synchronized initialize is entered only while the
     * flag is false.
     */
    private void ensureInitialized() {
        if (!this.initialized.get()) {
            this.initialize();
        }
    }

    /**
     * Build filter for search query.
     * Combines knowledgeIds, chunkIds, and filters using AND operation.
     * 
     * @param query The search query
     * @return Filter for search, or null if no filters
     */
    private Filter buildSearchFilter(VectorQuery query) {
        List<Filter> conditions = new ArrayList<>();

        // A single value uses equal, while several values are de-duplicated through a HashSet and
        // use in; for example, [k1, k1, k2] becomes in(knowledgeId, {k1, k2}).
        if (query.getKnowledgeIds() != null && !query.getKnowledgeIds().isEmpty()) {
            if (query.getKnowledgeIds().size() == 1) {
                conditions.add(Filter.equal("knowledgeId", query.getKnowledgeIds().get(0)));
            } else {
                Set<String> unique = new HashSet<>(query.getKnowledgeIds());
                conditions.add(Filter.in("knowledgeId", unique.toArray()));
            }
        }

        // Chunk IDs are matched against the "id" column with the same one-value or de-duplicated
        // rule.
        if (query.getChunkIds() != null && !query.getChunkIds().isEmpty()) {
            if (query.getChunkIds().size() == 1) {
                conditions.add(Filter.equal("id", query.getChunkIds().get(0)));
            } else {
                Set<String> unique = new HashSet<>(query.getChunkIds());
                conditions.add(Filter.in("id", unique.toArray()));
            }
        }

        // Filter tags are matched against the filter column that doStore writes from
        // Chunk.getFilter().
        if (query.getFilters() != null && !query.getFilters().isEmpty()) {
            if (query.getFilters().size() == 1) {
                conditions.add(Filter.equal(FILTER_FIELD_NAME, query.getFilters().get(0)));
            } else {
                Set<String> unique = new HashSet<>(query.getFilters());
                conditions.add(Filter.in(FILTER_FIELD_NAME, unique.toArray()));
            }
        }

        if (conditions.isEmpty()) {
            return null;
        }

        if (conditions.size() == 1) {
            return conditions.get(0);
        }

        // With two or more conditions, a row must satisfy all of them, for example both a
        // knowledgeId and a filter tag.
        return Filter.and(conditions.toArray(new Filter[0]));
    }

    private void doStore(List<VectorChunk> vectorChunks) {
        // Capacity is the input size, but null entries are skipped below, so fewer rows may be
        // appended.
        CollectionData collectionData = new CollectionData(this.collectionMeta, vectorChunks.size());

        for (VectorChunk vc : vectorChunks) {
            if (vc == null || vc.getChunk() == null) {
                continue;
            }

            Chunk chunk = vc.getChunk();
            double[] doubleVector = this.toDoubleArray(vc.getVector());

            // A missing or empty ID is replaced by a random UUID with its dashes removed (32 hex
            // characters); the generated ID is not written back to the Chunk.
            String id = (chunk.getId() != null && !chunk.getId().isEmpty())
                    ? chunk.getId()
                    : UUID.randomUUID().toString().replace("-", "");
            // Null text fields are stored as empty strings, so searches return "" rather than null
            // for them.
            String knowledgeId = chunk.getKnowledgeId() != null ? chunk.getKnowledgeId() : "";
            String content = chunk.getContent() != null ? chunk.getContent() : "";
            String filter = chunk.getFilter() != null ? chunk.getFilter() : "";
            String extend = chunk.getExtend() != null ? chunk.getExtend() : "";

            // The values must follow the field order declared in buildCollectionMeta.
            collectionData.append(new Object[]{id, doubleVector, knowledgeId, content, filter, extend});
        }

        this.vdbClient.insert(collectionData);
    }

    /**
     * Keeps results whose score is at least limitScore; with a limit of 0.7, scores 0.85 and 0.7
     * are kept and 0.69 is dropped. The input is already sorted in descending order, so the kept
     * results retain ranks 1 to n.
     */
    private List<VectorResult> filterByScore(List<VectorResult> results, float limitScore) {
        if (limitScore <= 0 || results == null || results.isEmpty()) {
            return results;
        }

        List<VectorResult> filtered = new ArrayList<>();
        for (VectorResult result : results) {
            if (result.getScore() >= limitScore) {
                filtered.add(result);
            }
        }

        return filtered;
    }

    private void validateVector(VectorChunk vectorChunk) {
        if (vectorChunk.getVector() == null) {
            throw new IllegalArgumentException("Vector cannot be null");
        }

        // The vector length must equal the client dimension; for example, 768 values against a
        // dimension of 1024 is rejected.
        if (vectorChunk.getVector().size() != this.vdbClient.getDimension()) {
            throw new IllegalArgumentException(
                    "Invalid vector dimension: expected=" + this.vdbClient.getDimension() +
                            ", actual=" + vectorChunk.getVector().size());
        }
    }

    private void validateQuery(VectorQuery query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }

        // Only presence is checked here; the query text itself is not used by this class.
        if (query.getQueryVector() == null && query.getQueryText() == null) {
            throw new IllegalArgumentException("Either query vector or query text must be provided");
        }

        // topK must lie between 1 and 1000, the same upper limit as BATCH_SIZE.
        if (query.getTopK() <= 0 || query.getTopK() > 1000) {
            throw new IllegalArgumentException("Invalid topK value: " + query.getTopK());
        }
    }

    /**
     * Each Float is unboxed and widened to double, so a null element throws a
     * NullPointerException; a null list yields an empty array.
     */
    private double[] toDoubleArray(List<Float> floats) {
        if (floats == null) {
            return new double[0];
        }
        double[] result = new double[floats.size()];
        for (int i = 0; i < floats.size(); i++) {
            result[i] = floats.get(i);
        }
        return result;
    }
}
