/*
 * Counts rows dealt with and rows written for one overall task. It reports dealt-row progress to
 * an optional listener at a throttled rate. It also tells callers, and an optional limit listener,
 * once written rows reach the limit.
 */
package com.dornemex.abi.data.model.runtime;

import java.util.concurrent.TimeUnit;

/**
 * 对于并行或合并任务，可能需要按总任务量进行进度上报，ProgressProcessor负责一个总体任务的协调。
 */
public class ProgressProcessor {
    /**
     * -1 until setTotalRows is called; it is passed to the listener as is.
     */
    private long totalRows = -1;
    private long writeRows = 0;
    private long dealRows = 0;

    /**
     * A negative limit turns the check in isDataLimit off.
     */
    private long dataLimit = -1;
    private IDataLimitlisenter dataLimitlisenter;

    private IDealtRowsChangedLisenter dealtRowsChangedLisenter;

    public ProgressProcessor(long limit) {
        this.dataLimit = limit;
    }

    public void setDataLimitlisenter(IDataLimitlisenter dataLimitlisenter) {
        this.dataLimitlisenter = dataLimitlisenter;
    }

    public void setDealtRowsChangedLisenter(IDealtRowsChangedLisenter dealtRowsChangedLisenter) {
        this.dealtRowsChangedLisenter = dealtRowsChangedLisenter;
    }

    public long getTotalRows() {
        return this.totalRows;
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = totalRows;

    }

    public long getDealRows() {
        return this.dealRows;
    }

    private long lastDataChangedTimeStamp = 0;
    private static long FIRE_DATA_CHANGED_FREQUENCY = TimeUnit.MILLISECONDS.toMillis(500);

    public void dealOneRow() {
        this.dealRows++;
        if (this.dealtRowsChangedLisenter != null) {
            /*
             * 无法准确的控制事件发布的间隔时间，这里发送事件只能是软约束。
             */
            long currnetTimestamp = System.currentTimeMillis();
            // With lastDataChangedTimeStamp starting at 0 the first row fires. After that, a row
            // fires only if more than 500 ms have passed since the last fired one.
            if (currnetTimestamp - this.lastDataChangedTimeStamp > ProgressProcessor.FIRE_DATA_CHANGED_FREQUENCY) {
                this.lastDataChangedTimeStamp = currnetTimestamp;
                this.dealtRowsChangedLisenter.fireDataChanged(this.dealRows, this.totalRows);
            }

        }
    }

    /**
     * Fires regardless of the throttle, so the final count is reported even if the last rows fell
     * inside a 500 ms window.
     */
    public void dealtAllRows() {
        if (this.dealtRowsChangedLisenter != null) {
            this.dealtRowsChangedLisenter.fireDataChanged(this.dealRows, this.totalRows);
        }
    }

    public long getWriteRows() {
        return this.writeRows;
    }

    public void writeOneRow() {
        this.writeRows++;
    }

    public boolean isDataLimit() {
        // With a limit of 100, the 100th writeOneRow makes this true, and a limit of 0 is true at
        // once; the limit listener fires on every call from then on.
        if (this.dataLimit >= 0 && this.writeRows >= this.dataLimit) {
            if (this.dataLimitlisenter != null) {
                this.dataLimitlisenter.fireDataLimit();
            }
            return true;
        }
        return false;
    }

    public interface IDealtRowsChangedLisenter {
        void fireDataChanged(long dealtRows, long totalRows);
    }

    public interface IDataLimitlisenter {
        void fireDataLimit();
    }
}
