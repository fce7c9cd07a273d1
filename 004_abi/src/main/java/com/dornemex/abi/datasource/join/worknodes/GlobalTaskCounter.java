/*
 * Counts how many join tasks may still be started against a fixed maximum: the count is set once
 * by initCount, then aquire takes one slot and release gives one back. Both use compare-and-set
 * retry loops on one atomic count. After each release that actually returns a slot, every
 * registered release listener is told.
 */
package com.dornemex.abi.datasource.join.worknodes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 * Description - Join任务执行数限制统计类.
 */
public class GlobalTaskCounter {

    /** 可以继续提交的任务数量 */
    private AtomicInteger availableCount = new AtomicInteger(0);

    /** 设置中最大可提交任务数量 */
    private int maxLimit;

    /**
     * Listeners are called in the order they were added, once per release that returns a slot.
     */
    private List<TaskReleaseListener> releaseListeners = new ArrayList<>();

    /**
     * initCount
     * @param available 设置最大可提交任务数量
     */
    public void initCount(int available) {
        availableCount.set(available);
        // The count starts full, so the running count reported by getCurrentRunningCount begins at
        // zero.
        this.maxLimit = available;
    }

    public void addTaskReleaseListener(TaskReleaseListener releaseListener) {
        releaseListeners.add(releaseListener);
    }

    public int getCurrentRunningCount() {
        return this.maxLimit - availableCount.get();
    }
    /**
     * reachMaxLimit
     * @return 此时判断 是否已占用最大资源
     */
    public boolean reachMaxLimit() {
        return this.availableCount.get() == 0;
    }

    public int getMaxLimit() {
        return this.maxLimit;
    }

    /**
     * aquire.
     * @return 在此时增加是否满足设置范围值
     */
    public boolean aquire() {
        // Fails at once when no slot is free; otherwise retries until its own decrement wins.
        // Example: with 1 slot left, two threads both read 1, one sets 0, and the other rereads 0
        // and returns false.
        int original = this.availableCount.get();
        if (original == 0) {
            return false;
        }
        while (!this.availableCount.compareAndSet(original, original - 1)) {
            original = this.availableCount.get();
            if (original == 0) {
                return false;
            }
        }
        return true;
    }

    public void release(int state) {
        int original = this.availableCount.get();
        // A release when every slot is already free is ignored and notifies no listener, so the
        // count never goes above maxLimit.
        if (original == this.maxLimit) {
            return;
        }
        while (!this.availableCount.compareAndSet(original, original + 1)) {
            original = this.availableCount.get();
            if (original == this.maxLimit) {
                return;
            }
        }
        // Reached only after this call's increment succeeded, and the caller's state is passed on
        // unchanged.
        for (TaskReleaseListener releaseListener : releaseListeners) {
            releaseListener.taskReleased(state);
        }
    }
}
