/*
 * Tracks one named stage of an analysis run through WAITING, RUNNING and FINISHED. Each mark
 * records the milliseconds elapsed since the object was created.
 */
package com.dornemex.abi.domain.progress.dataengine;

/**
 * The progress of one stage of an analysis run: its name, its state (waiting, running, finished)
 * and the milliseconds it has taken since it was created.
 */
public abstract class AbstractAnalysisExecutingProgress {

    private final String stage;

    private String state = "WAITING";

    /**
     * The clock starts when the object is constructed, and the field is transient.
     */
    private transient long _startTimestamp = System.currentTimeMillis();

    private Integer stageUsedMs;

    protected AbstractAnalysisExecutingProgress(String stage) {
        this.stage = stage;
    }

    public String getStage() {
        return stage;
    }

    public String getState() {
        return state;
    }

    public void markRunning() {
        state = "RUNNING";
        // Both marks measure from creation, not from when running began. Elapsed time is cast to
        // int.
        stageUsedMs = (int) (System.currentTimeMillis() - _startTimestamp);
    }

    public void markFinished() {
        state = "FINISHED";
        stageUsedMs = (int) (System.currentTimeMillis() - _startTimestamp);
    }

    public Integer getStageUsedMs() {
        return stageUsedMs;
    }
}
