/*
 * Collects join task statistics by listening for timeouts, interrupts, memory warnings and task
 * releases. Atomic counters track tasks submitted, succeeded, timed out and interrupted, plus
 * gauges for tasks blocked in the queue or waiting for a thread. A list guarded by its own monitor
 * keeps details of each timed-out or cancelled task. onStart clears the recent old-generation
 * usage samples and registers the inner observer, which keeps the last five samples. taskReleased
 * unregisters that observer by the same id once the join task manager reports no running tasks.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.common.memory.MemRuntimeMonitor;
import com.dornemex.abi.common.memory.MemScanListener;
import com.dornemex.abi.common.memory.MemWarningLevel;
import com.dornemex.abi.common.memory.MemoryObserver;
import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;
import com.dornemex.abi.datasource.join.worknodes.JoinTaskManager;
import com.dornemex.abi.datasource.join.worknodes.TaskReleaseListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * description 对多表关联任务间接统计
 **/
public class JoinTaskMonitorRecorder implements TaskTimeoutListener, TaskInterruptListener, MemScanListener, TaskReleaseListener {

    /**
     * Equals 86,400,000 ms; pruning removes error entries at least this old.
     */
    private static final long TIME_DURATION_THRESHOLD = 1000 * 60 * 60 * 24L; // 一天
    /**
     * The blocked and delayed gauges stay accurate only if every increment is matched by a
     * decrement.
     */
    private AtomicLong blockedTaskCount = new AtomicLong(0); // 计数器，队列中阻塞的任务数量
    private AtomicLong delayedTaskCount = new AtomicLong(0); // 计数器，等待获取线程的任务数量

    /**
     * Guarded by synchronizing on the list itself in every read and write in this class.
     */
    private List<ErrorJoinInfo> errorJoinInfos = new LinkedList<>();// 超时和取消的join任务信息列表(包括手动取消)

    private AtomicLong totalSubmitCount = new AtomicLong(0); /// 需要进入队列的任务总数
    private AtomicLong totalSucceedCount = new AtomicLong(0);//成功完成的Join任务总数
    private AtomicLong totalTimeoutCount = new AtomicLong(0);//超时Join任务总数
    private AtomicLong totalInterruptCount = new AtomicLong(0); // 任务主动中断次数

    private MemoryObserver observer = new MyMemObserver();

    /**
     * Rolling window filled by MyMemObserver and guarded by its own monitor. Each ErrorJoinInfo
     * holds this same list, not a copy, so a clear in onStart or later samples show through it.
     */
    private List<Double> oldSpaceUsedRatios = new LinkedList<>(); // 用来记录最近的老年代空间占用率

    /**
     * Records the task id, cancel type, tracers, entity names, rows handled so far and start time,
     * then counts the interrupt. Unlike timeout, this needs a non-null runtime.
     */
    @Override
    public void onInterrupted(JoinTaskRuntime joinTaskRuntime, TaskCancelType cancelType) {
        synchronized (errorJoinInfos) {
            ErrorJoinInfo errorJoinInfo = new ErrorJoinInfo(joinTaskRuntime.getTaskId(), cancelType, joinTaskRuntime.getJoinTracerList());
            errorJoinInfo.setOldSpaceUsedRatios(oldSpaceUsedRatios);
            errorJoinInfo.setJoinEntityNames(joinTaskRuntime.getJoinEntityNames());
            errorJoinInfo.setTotalWriteCount(joinTaskRuntime.getTaskProgress().getHandledRowCount());
            errorJoinInfo.setTaskBeginTime(joinTaskRuntime.getBeginTime());
            errorJoinInfos.add(errorJoinInfo);
            // Pruning starts only after the list passes 100 entries and drops only entries older
            // than a day, so during a burst of failures the list can stay above 100.
            if (errorJoinInfos.size() > 100) { // 删除过期的数据
                removeExpireErrorInfo();
            }
            totalInterruptCount.incrementAndGet();
        }
    }

    /**
     * Runs only while the errorJoinInfos lock is held and drops entries in place through the
     * iterator.
     */
    private void removeExpireErrorInfo() {
        Iterator<ErrorJoinInfo> iterator = errorJoinInfos.iterator();
        long currentTime = System.currentTimeMillis();
        while (iterator.hasNext()) {
            ErrorJoinInfo error = iterator.next();
            long duration = currentTime - error.getErrHappenTime();
            if (duration >= TIME_DURATION_THRESHOLD) {// 删除过期时间
                iterator.remove();
            }
        }
    }

    /**
     * A null runtime still records the timeout, but with only the task id and cancel type: no
     * tracers, entity names, row count or samples.
     */
    @Override
    public void timeout(String joinTaskId, JoinTaskRuntime taskRuntime) {
        synchronized (errorJoinInfos) {
            if (null != taskRuntime) {
                ErrorJoinInfo errorJoinInfo = new ErrorJoinInfo(joinTaskId, TaskCancelType.TIMEOUT, taskRuntime.getJoinTracerList());
                errorJoinInfo.setJoinEntityNames(taskRuntime.getJoinEntityNames());
                errorJoinInfo.setTotalWriteCount(taskRuntime.getTaskProgress().getHandledRowCount());
                errorJoinInfo.setTaskBeginTime(taskRuntime.getBeginTime());
                errorJoinInfo.setOldSpaceUsedRatios(oldSpaceUsedRatios);
                errorJoinInfos.add(errorJoinInfo);
            } else {
                ErrorJoinInfo errorJoinInfo = new ErrorJoinInfo(joinTaskId, TaskCancelType.TIMEOUT, null);
                errorJoinInfos.add(errorJoinInfo);
            }
            if (errorJoinInfos.size() > 100) { // 删除过期的数据
                removeExpireErrorInfo();
            }
            totalTimeoutCount.incrementAndGet();
        }
    }

    public void incrementTotalSubmitCount() {
        totalSubmitCount.incrementAndGet();
    }

    public void incrementBlockedTask() {
        blockedTaskCount.incrementAndGet();
    }

    public void decrementBlockedTask() {
        blockedTaskCount.decrementAndGet();
    }

    public void incrementDelayedTask() {
        delayedTaskCount.incrementAndGet();
    }

    public void decrementDelayedTask() {
        delayedTaskCount.decrementAndGet();
    }

    public long getBlockTaskSize() {
        return blockedTaskCount.get();
    }

    public long getDelayedTaskSize() {
        return delayedTaskCount.get();
    }

    public long getTotalSubmitCount() {
        return totalSubmitCount.get();
    }

    public long getTotalSucceedCount() {
        return totalSucceedCount.get();
    }

    public long getTotalTimeoutCount() {
        return totalTimeoutCount.get();
    }

    /**
     * Returns a copy taken under the list lock and skips entries flagged as visited. The flag is
     * read here but never set.
     */
    public List<ErrorJoinInfo> getErrorJoinInfos() {
        List<ErrorJoinInfo> result = new ArrayList<>();
        synchronized (errorJoinInfos) {
            Iterator<ErrorJoinInfo> iterator = errorJoinInfos.iterator();
            while (iterator.hasNext()) {
                ErrorJoinInfo errorJoinInfo = iterator.next();
                if (errorJoinInfo.isVisited()) { // 被获取过的超时Join信息不再上报
                    continue;
                }
                result.add(errorJoinInfo);
            }
        }
        return new ArrayList<>(result);
    }

    public long getTotalInterruptCount() {
        return totalInterruptCount.get();
    }

    /**
     * Clearing the samples starts a fresh window for a new run before the observer is registered.
     */
    public void onStart() {
        synchronized (oldSpaceUsedRatios) {
            oldSpaceUsedRatios.clear();
        }
        MemRuntimeMonitor.getInstance().registerIfAbsent(observer);
    }

    public void onFinished() {
    }

    /**
     * Counts state 0 as a success. Then, if no join task is still running, it stops memory
     * sampling by unregistering under the id that getObserverId returns.
     */
    @Override
    public void taskReleased(int state) {
        if (0 == state) {// 0表示成功
            totalSucceedCount.incrementAndGet();
        }
        if (0 == JoinTaskManager.getInstance().getTotalRunningTask()) {// 当前队列已经执行完毕
            MemRuntimeMonitor.getInstance().unRegister(JoinTaskMonitorRecorder.class.getName());//取消对内存的监听
        }
    }

    /**
     * Receives memory warnings and keeps the five most recent old-generation usage ratios,
     * dropping the oldest first.
     */
    private class MyMemObserver implements MemoryObserver {

        @Override
        public void notifyMemoryWarning(MemWarningLevel warningLevel, double currentOldSpaceRatio) {
            // 只保留最近5次的占用率
            synchronized (oldSpaceUsedRatios) {
                // With a window of five, a sixth sample removes index 0: [a,b,c,d,e] plus f
                // becomes [b,c,d,e,f].
                if (oldSpaceUsedRatios.size() == 5) {
                    oldSpaceUsedRatios.remove(0);
                }
                oldSpaceUsedRatios.add(currentOldSpaceRatio);
            }
        }

        @Override
        public MemWarningLevel lowestLevel() {
            return MemWarningLevel.NORMAL;
        }

        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public String getObserverId() {
            // Must match the id passed to unRegister in taskReleased, or the observer would stay
            // registered.
            return JoinTaskMonitorRecorder.class.getName();
        }

    }

    /**
     * Snapshot of one failed join task. errHappenTime is fixed at construction and drives the
     * one-day expiry.
     */
    public static class ErrorJoinInfo {
        private long errHappenTime = System.currentTimeMillis();
        private long taskBeginTime;
        private String joinTaskId;
        private List<JoinTracer> tracers;
        private TaskCancelType cancelType;
        private List<Double> oldSpaceUsedRatios;
        private Set<String> joinEntityNames;
        private long totalWriteCount; // 总写入的行数
        /**
         * Read by getErrorJoinInfos to skip entries; changed only through setVisited.
         */
        private boolean isVisited = false;

        public ErrorJoinInfo(String joinTaskId, TaskCancelType cancelType, List<JoinTracer> tracers) {
            this.joinTaskId = joinTaskId;
            this.tracers = tracers;
            this.cancelType = cancelType;
        }

        public long getTotalWriteCount() {
            return totalWriteCount;
        }

        public void setTotalWriteCount(long totalWriteCount) {
            this.totalWriteCount = totalWriteCount;
        }

        public long getTaskBeginTime() {
            return taskBeginTime;
        }

        public void setTaskBeginTime(long taskBeginTime) {
            this.taskBeginTime = taskBeginTime;
        }

        public void setJoinEntityNames(Set<String> joinEntityNames) {
            this.joinEntityNames = joinEntityNames;
        }

        public Set<String> getJoinEntityNames() {
            return joinEntityNames;
        }

        public long getErrHappenTime() {
            return errHappenTime;
        }

        public String getJoinTaskId() {
            return joinTaskId;
        }

        public List<JoinTracer> getTracers() {
            return tracers;
        }

        public TaskCancelType getCancelType() {
            return cancelType;
        }

        public void setOldSpaceUsedRatios(List<Double> oldSpaceUsedRatios) {
            this.oldSpaceUsedRatios = oldSpaceUsedRatios;
        }

        /**
         * Returns an empty list when no samples were attached, as for a timeout without a runtime.
         * Otherwise it copies the shared list under its monitor, so later samples do not change
         * the caller's list.
         */
        public List<Double> getOldSpaceUsedRatios() {
            if (null == oldSpaceUsedRatios) {
                return new ArrayList<>();
            }
            synchronized (oldSpaceUsedRatios) {
                return new ArrayList<>(oldSpaceUsedRatios);
            }
        }

        public boolean isVisited() {
            return isVisited;
        }

        public void setVisited(boolean visited) {
            isVisited = visited;
        }
    }
}
