/*
 * Configuration of an iteration node, bound from JSON snake_case keys.
 */
package com.dornemex.abi.ai.flowengine.nodes.iterator;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dornemex.abi.ai.flowengine.nodes.base.BaseIterationNodeData;

import java.util.List;
import java.util.Optional;

public class IterationNodeData extends BaseIterationNodeData {

    /**
     * Returned wrapped in an Optional, so an absent value reads as empty instead of null.
     */
    @JsonProperty("parent_loop_id")
    private String parentLoopId;

    /**
     * Variable pool path to the array whose elements drive the passes.
     */
    @JsonProperty("iterator_selector")
    private List<String> iteratorSelector;

    /**
     * Pool path read after each pass; its value becomes that pass's output.
     */
    @JsonProperty("output_selector")
    private List<String> outputSelector;

    @JsonProperty("is_parallel")
    private boolean isParallel = false;

    /**
     * Thread count for parallel mode, default 10; it has no effect when isParallel is false.
     */
    @JsonProperty("parallel_nums")
    private int parallelNums = 10;

    /**
     * Stored as the string value of ErrorHandleMode, default "terminated", and compared as a
     * string by the node.
     */
    @JsonProperty("error_handle_mode")
    private String errorHandleMode = ErrorHandleMode.TERMINATED.getValue();

    public Optional<String> getParentLoopId() {
        return Optional.ofNullable(parentLoopId);
    }

    public void setParentLoopId(String parentLoopId) {
        this.parentLoopId = parentLoopId;
    }

    public List<String> getIteratorSelector() {
        return iteratorSelector;
    }

    public void setIteratorSelector(List<String> iteratorSelector) {
        this.iteratorSelector = iteratorSelector;
    }

    public List<String> getOutputSelector() {
        return outputSelector;
    }

    public void setOutputSelector(List<String> outputSelector) {
        this.outputSelector = outputSelector;
    }


    public boolean isParallel() {
        return isParallel;
    }

    public void setParallel(boolean parallel) {
        isParallel = parallel;
    }

    public int getParallelNums() {
        return parallelNums;
    }

    public void setParallelNums(int parallelNums) {
        this.parallelNums = parallelNums;
    }

    public String getErrorHandleMode() {
        return errorHandleMode;
    }

    public void setErrorHandleMode(String errorHandleMode) {
        this.errorHandleMode = errorHandleMode;
    }
}
