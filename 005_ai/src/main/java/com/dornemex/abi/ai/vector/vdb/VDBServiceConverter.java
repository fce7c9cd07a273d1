/*
 * Turns raw search rows into VectorResult objects, reading each column in its own try block, so a
 * missing or unreadable column leaves only that Chunk property unset and is logged at FINE level.
 * Rows without a numeric score keep the default score of a new VectorResult. The list is then
 * sorted by score in descending order and given 1-based ranks, which VDBService.search relies on
 * before it applies the score threshold.
 */
package com.dornemex.abi.ai.vector.vdb;

import com.dornemex.abi.ai.vector.entity.Chunk;
import com.dornemex.abi.ai.vector.entity.VectorResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.ai.vdb.objects.CollectionData;

/**
 * Converter for VDB data structures to domain entities.
 */
class VDBServiceConverter {

    /**
     * Per-row extraction problems are logged only at FINE level, so they are hidden under default
     * logging settings.
     */
    private static final Logger logger = Logger.getLogger(VDBServiceConverter.class.getName());

    /**
     * Convert VDB CollectionData result to list of VectorResult.
     * 
     * @param collectionData The VDB query result
     * @return List of VectorResult
     */
    public List<VectorResult> toVectorResults(CollectionData collectionData) {
        // A null or empty result gives an immutable empty list, which filterByScore passes through
        // unchanged.
        if (collectionData == null || collectionData.size() == 0) {
            return Collections.emptyList();
        }

        List<VectorResult> results = new ArrayList<>(collectionData.size());
        
        for (int i = 0; i < collectionData.size(); i++) {
            VectorResult result = new VectorResult();
            
            // Create Chunk from row data
            Chunk chunk = new Chunk();
            
            // Extract ID if available
            try {
                Object idObj = null;
                
                // Try to get from primary key field first
                if (collectionData.getMeta().getIdField() != null) {
                    // The metadata's declared ID field takes precedence, and an _id column is used
                    // only when no ID field is declared.
                    idObj = collectionData.getId(i);
                } else if (collectionData.getMeta().contains("_id")) {
                    idObj = collectionData.getValue(i, "_id");
                }
                
                if (idObj != null) {
                    // Non-string IDs are converted with String.valueOf; for example, the numeric
                    // ID 42 becomes "42".
                    chunk.setId(idObj instanceof String ? (String) idObj : String.valueOf(idObj));
                }
            } catch (Exception e) {
                // ID field not available or cannot be converted, skip it
                logger.log(Level.FINE, "Unable to get ID for row {0}: {1}", new Object[]{i, e.getMessage()});
            }
            
            // Extract metadata fields
            try {
                if (collectionData.getMeta().contains("knowledgeId")) {
                    Object knowledgeIdObj = collectionData.getValue(i, "knowledgeId");
                    if (knowledgeIdObj != null) {
                        // knowledgeId accepts any non-null type through String.valueOf, unlike
                        // content, filter and extend, which must already be strings.
                        chunk.setKnowledgeId(knowledgeIdObj instanceof String ? (String) knowledgeIdObj : String.valueOf(knowledgeIdObj));
                    }
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Unable to get knowledgeId for row {0}: {1}", new Object[]{i, e.getMessage()});
            }
            
            try {
                if (collectionData.getMeta().contains("content")) {
                    Object content = collectionData.getValue(i, "content");
                    // A non-string value is ignored without logging, leaving content unset.
                    if (content instanceof String) {
                        chunk.setContent((String) content);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Unable to get content for row {0}: {1}", new Object[]{i, e.getMessage()});
            }
            
            try {
                if (collectionData.getMeta().contains("filter")) {
                    Object filter = collectionData.getValue(i, "filter");
                    if (filter instanceof String) {
                        chunk.setFilter((String) filter);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Unable to get filter for row {0}: {1}", new Object[]{i, e.getMessage()});
            }
            
            try {
                if (collectionData.getMeta().contains("extend")) {
                    Object extend = collectionData.getValue(i, "extend");
                    if (extend instanceof String) {
                        chunk.setExtend((String) extend);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Unable to get extend for row {0}: {1}", new Object[]{i, e.getMessage()});
            }
            
            result.setChunk(chunk);
            
            // Extract score; left unset if the row carries none
            try {
                Object scoreObj = null;
                
                // Try to get score from the designated score field first
                if (collectionData.getMeta().getScoreField() != null) {
                    // The score is read from the metadata's designated score column, or from
                    // _score if no score field is declared.
                    scoreObj = collectionData.getValue(i, collectionData.getMeta().getScoreField().getName());
                }
                // Fall back to _score field
                else if (collectionData.getMeta().contains("_score")) {
                    scoreObj = collectionData.getValue(i, "_score");
                }
                
                if (scoreObj instanceof Number) {
                    // Any Number is narrowed to float; for example, a Double of 0.873 becomes
                    // 0.873f, and a non-numeric value leaves the score unset.
                    result.setScore(((Number) scoreObj).floatValue());
                }
            } catch (Exception e) {
                logger.log(Level.FINE, "Unable to get score for row {0}: {1}", new Object[]{i, e.getMessage()});
            }
            // The label is fixed to COSINE, matching the similarity declared for the vector field
            // in VDBService.
            result.setSimilarityType("COSINE");
            
            results.add(result);
        }
        
        // Sort results by score in descending order (higher score = more similar)
        results.sort((a, b) -> Float.compare(b.getScore(), a.getScore()));
        
        // Set rank for each result (1-based)
        for (int i = 0; i < results.size(); i++) {
            // Ranks follow the sorted order; for example, scores 0.4, 0.9 and 0.6 sort to 0.9, 0.6
            // and 0.4 and get ranks 1, 2 and 3.
            results.get(i).setRank(i + 1);
        }
        
        return results;
    }
}
