/*
 * Tracks one execution of a graph node. A fresh UUID id separates repeated runs of the same node
 * id. The state starts RUNNING with the construction time, and setFinished moves it once into
 * SUCCESS, FAILED or EXCEPTION based on the NodeRunResult status.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

import java.util.Optional;
import java.util.UUID;

public class RouteNodeState {

    private final String id;

    private final String nodeId;

    private NodeRunResult nodeRunResult;

    private RouteNodeStatus status;

    private final long startAt;

    private long pausedAt;

    private long finishedAt;

    private String failedReason;

    private String pausedBy;

    /**
     * Starts at 1 and changes only through setIndex.
     */
    private int index = 1;

    public RouteNodeState(String nodeId) {
        this.id = UUID.randomUUID().toString();
        this.nodeId = nodeId;

        this.status = RouteNodeStatus.RUNNING;
        this.startAt = System.currentTimeMillis();
    }

    /**
     * Throws IllegalStateException if the state is already terminal, so a second call fails even
     * with the same result. The check does not cover setStatus, which can change the status
     * freely.
     */
    public void setFinished(NodeRunResult runResult) {
        if (this.status == RouteNodeStatus.SUCCESS || this.status == RouteNodeStatus.FAILED || this.status == RouteNodeStatus.EXCEPTION) {
            throw new IllegalStateException("Route state " + this.id + " already finished");
        }
        // RUNNING and RETRY results throw IllegalArgumentException before any field is written,
        // leaving the state as it was. For FAILED or EXCEPTION, the result's error text becomes
        // failedReason.
        switch (runResult.getStatus()) {
            case SUCCEEDED:
                this.status = RouteNodeStatus.SUCCESS;
                break;
            case FAILED:
                this.status = RouteNodeStatus.FAILED;
                this.failedReason = runResult.getError();
                break;
            case EXCEPTION:
                this.status = RouteNodeStatus.EXCEPTION;
                this.failedReason = runResult.getError();
                break;
            default:
                throw new IllegalArgumentException("Invalid route status " + runResult.getStatus());
        }
        this.nodeRunResult = runResult;
        // finishedAt stays 0 until this line or setFinishedAt runs.
        this.finishedAt = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public NodeRunResult getNodeRunResult() {
        return nodeRunResult;
    }

    public RouteNodeStatus getStatus() {
        return status;
    }

    public long getStartAt() {
        return startAt;
    }

    public long getPausedAt() {
        return pausedAt;
    }

    public long getFinishedAt() {
        return finishedAt;
    }

    public String getFailedReason() {
        return failedReason;
    }

    /**
     * pausedBy is null until setPausedBy is called, so the Optional is empty before then.
     */
    public Optional<String> getPausedBy() {
        return Optional.ofNullable(pausedBy);
    }

    public int getIndex() {
        return index;
    }

    public void setNodeRunResult(NodeRunResult nodeRunResult) {
        this.nodeRunResult = nodeRunResult;
    }

    public void setStatus(RouteNodeStatus status) {
        this.status = status;
    }

    public void setFinishedAt(long finishedAt) {
        this.finishedAt = finishedAt;
    }

    public void setPausedAt(long pausedAt) {
        this.pausedAt = pausedAt;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }

    public void setPausedBy(String pausedBy) {
        this.pausedBy = pausedBy;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
