/*
 * Carries the monitor's memory settings and state for reporting: heap and runtime maxima, the
 * configured ratio and cell ceiling, the computed budget, and any collected snapshots as JSON
 * strings.
 */
package com.dornemex.abi.monitor;

import java.util.List;
import java.util.Set;

public class StateBean {
    private long heapMax;
    private long xmx;
    private float configRatio;
    private long configMaxCell;
    /**
     * Holds the usable-memory budget from RuntimeMonitor.getUsableMemory, not a separately
     * reserved amount.
     */
    private long reserveMemory;
    /**
     * Null when no snapshot was collected since the previous getStateBean call.
     */
    private List<String> snapshots;

    public long getHeapMax() {
        return heapMax;
    }

    public void setHeapMax(long heapMax) {
        this.heapMax = heapMax;
    }

    public long getXmx() {
        return xmx;
    }

    public void setXmx(long xmx) {
        this.xmx = xmx;
    }

    public float getConfigRatio() {
        return configRatio;
    }

    public void setConfigRatio(float configRatio) {
        this.configRatio = configRatio;
    }

    public long getConfigMaxCell() {
        return configMaxCell;
    }

    public void setConfigMaxCell(long configMaxCell) {
        this.configMaxCell = configMaxCell;
    }

    public long getReserveMemory() {
        return reserveMemory;
    }

    public void setReserveMemory(long reserveMemory) {
        this.reserveMemory = reserveMemory;
    }

    public List<String> getSnapshotsJson() {
        return snapshots;
    }

    public void setSnapshotsJson(List<String> json) {
        this.snapshots = json;
    }

    /**
     * One recorded state: the total used memory before a change and the registered runs, which the
     * monitor serializes to JSON right away.
     */
    public static class Snapshot{
        private long usedMemory;
        private Set<Correspondent> running;

        public long getUsedMemory() {
            return usedMemory;
        }

        public void setUsedMemory(long usedMemory) {
            this.usedMemory = usedMemory;
        }

        public Set<Correspondent> getRunning() {
            return running;
        }

        public void setRunning(Set<Correspondent> running) {
            this.running = running;
        }
    }

}
