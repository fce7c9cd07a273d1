/*
 * Records that a parallel branch run succeeded, holding only the parallel, parent-parallel,
 * iteration and loop identifiers in inherited fields.
 */
package com.dornemex.abi.ai.flowengine.runtime.event;

public class ParallelBranchRunSucceededEvent extends BaseParallelBranchEvent {

    /**
     * Copies each argument into the inherited field of the same name; no value is checked, so
     * nulls are kept.
     */
    public ParallelBranchRunSucceededEvent(String parallelId, String parallelStartNodeId, String parentParallelId, String parentParallelStartNodeId, String inIterationId, String inLoopId) {
        this.parallelId = parallelId;
        this.parallelStartNodeId = parallelStartNodeId;
        this.parentParallelId = parentParallelId;
        this.parentParallelStartNodeId = parentParallelStartNodeId;
        this.inIterationId = inIterationId;
        this.inLoopId = inLoopId;
    }
}
