/*
 * The six identifiers are protected fields with no accessors here, so only subclasses or
 * same-package code read or set them.
 */
package com.dornemex.abi.ai.flowengine.runtime.event;

/**
 * Identifiers shared by the events of one parallel branch run.
 */
public abstract class BaseParallelBranchEvent extends GraphEngineEvent {
    protected String parallelId;
    protected String parallelStartNodeId;
    protected String parentParallelId;
    protected String parentParallelStartNodeId;
    protected String inIterationId;
    protected String inLoopId;
}
