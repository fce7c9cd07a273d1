/*
 * Contract for receiving memory warnings at or above a chosen level, ordered by priority and
 * identified by an ID that keeps registration unique.
 */
package com.dornemex.abi.common.memory;

/**
 * 内存告警的观察者：占用达到 lowestLevel 及以上时被通知；priority 大的先通知
 */
public interface MemoryObserver {

    void notifyMemoryWarning(MemWarningLevel warningLevel, double currentOldSpaceRatio);

    MemWarningLevel lowestLevel();

    int getPriority();

    String getObserverId();
}
