/*
 * Records progress for an analysis run labelled "EXEC". It tracks a cube-engine part and a
 * visual-engine part, and each is created lazily on first use. Every marking method first flags
 * the base progress as running, then stamps the part's elapsed time. Each part measures
 * milliseconds from its own creation, so its clock starts at the first call that touches it, not
 * when this object is constructed.
 */
package com.dornemex.abi.domain.progress;

import com.dornemex.abi.domain.progress.dataengine.AbstractAnalysisExecutingProgress;

public class AnalysisExecutingProgress extends AbstractAnalysisExecutingProgress {

    private CubeEngineProgerss cubeEngine;
    private VisualEngineProgress visualEngine;

    public AnalysisExecutingProgress() {
        super("EXEC");
    }

    public void setCubeEngineUsage(String name) {
        getCubeEngineProgerss().setUsage(name);
    }

    /**
     * Marks the base as running before recording rows, so any row report also counts as activity.
     */
    public void markVisitedRows(int rows) {
        super.markRunning();
        getCubeEngineProgerss().markVisitedRows(rows);
    }

    public void markCubeEngineWorking() {
        super.markRunning();
        getCubeEngineProgerss().markWorking();
    }

    public void markVisualEngineWorking() {
        super.markRunning();
        getVisualEngineProgress().markWorking();
    }

    /**
     * Lazily creates the part. Its timestamp is fixed at that moment, which is the first call that
     * reaches it.
     */
    private CubeEngineProgerss getCubeEngineProgerss() {
        if (cubeEngine == null) {
            cubeEngine = new CubeEngineProgerss();
        }
        return cubeEngine;
    }

    private VisualEngineProgress getVisualEngineProgress() {
        if (visualEngine == null) {
            visualEngine = new VisualEngineProgress();
        }
        return visualEngine;
    }


    public static class CubeEngineProgerss {

        /**
         * Fixed when the instance is created and kept out of serialization. All elapsed values
         * below subtract this value.
         */
        private transient long _startTimestamp = System.currentTimeMillis();

        @SuppressWarnings("unused")
        private String usage;

        @SuppressWarnings("unused")
        private Integer visitedDataRows;

        @SuppressWarnings("unused")
        private Integer visitedDataMs;

        @SuppressWarnings("unused")
        private Integer usedMs;

        public void setUsage(String name) {
            this.usage = name;
        }

        public void markVisitedRows(int rows) {
            this.visitedDataRows = rows;
            // With creation at 1000 ms and this call at 1250 ms, `visitedDataMs` and `usedMs` both
            // become 250. A later `markWorking` at 1400 ms raises `usedMs` to 400 and leaves
            // `visitedDataMs` unchanged.
            this.visitedDataMs = (int) (System.currentTimeMillis() - this._startTimestamp);
            this.usedMs = this.visitedDataMs;
        }

        public void markWorking() {
            this.usedMs = (int) (System.currentTimeMillis() - this._startTimestamp);
        }
    }

    public static class VisualEngineProgress {

        private transient long _startTimestamp = System.currentTimeMillis();

        @SuppressWarnings("unused")
        private Integer usedMs;

        public void markWorking() {
            this.usedMs = (int) (System.currentTimeMillis() - this._startTimestamp);
        }
    }

}
