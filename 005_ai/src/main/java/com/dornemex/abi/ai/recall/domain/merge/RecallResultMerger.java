/*
 * Combines several recall results into one result that holds at most topK items.
 */
package com.dornemex.abi.ai.recall.domain.merge;

import com.dornemex.abi.ai.recall.model.RecallResult;

import java.util.List;

public interface RecallResultMerger {

    RecallResult merge(List<RecallResult> recallResults, int topK);
}
