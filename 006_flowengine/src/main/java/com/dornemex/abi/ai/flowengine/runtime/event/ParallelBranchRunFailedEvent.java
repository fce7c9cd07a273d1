/*
 * Carries the identifiers of a failed parallel branch run plus its error text; identifiers go into
 * fields inherited from BaseParallelBranchEvent and the error into its own field.
 */
package com.dornemex.abi.ai.flowengine.runtime.event;

public class ParallelBranchRunFailedEvent extends BaseParallelBranchEvent {

    private String error;

    /**
     * Copies each argument into the same-named field without checks, so any of them may be null.
     */
    public ParallelBranchRunFailedEvent(String parallelId, String parallelStartNodeId, String parentParallelId, String parentParallelStartNodeId, String inIterationId, String inLoopId, String error) {
        this.parallelId = parallelId;
        this.parallelStartNodeId = parallelStartNodeId;
        this.parentParallelId = parentParallelId;
        this.parentParallelStartNodeId = parentParallelStartNodeId;
        this.inIterationId = inIterationId;
        this.inLoopId = inLoopId;
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
