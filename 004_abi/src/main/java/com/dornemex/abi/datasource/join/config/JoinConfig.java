/*
 * Singleton view of the join settings stored in abi.join.* system properties. Every getter reads
 * its property afresh, so a changed system property takes effect on the next call, and a missing
 * property gives the default shown in that getter.
 */
package com.dornemex.abi.datasource.join.config;

import com.dornemex.abi.common.memory.MemWarningLevel;

/**
 * 多实体关联（join）的设置，取自系统属性 abi.join.*（设置文件写入），未设置时用默认值
 */
public class JoinConfig {

    private static final JoinConfig INSTANCE = new JoinConfig();

    private JoinConfig() {
    }

    public static JoinConfig getInstance() {
        return INSTANCE;
    }

    /**
     * 关联超时，秒
     */
    public int getTimeout() {
        // Integer.getInteger and Long.getLong fall back to the default when the property is
        // missing or not a valid number.
        return Integer.getInteger("abi.join.timeout", 600);
    }

    /**
     * 运行多久（毫秒）算长时间运行的任务
     */
    public long getLongJoinTime() {
        return Long.getLong("abi.join.longJoinTime", 60000L);
    }

    public int getMaxRetryTimes() {
        return Integer.getInteger("abi.join.maxRetryTimes", 3);
    }

    public int getMaxSurvival() {
        return Integer.getInteger("abi.join.maxSurvival", 3);
    }

    public int getMaxRetryParallise() {
        // The property read here is abi.join.maxRetryParallel.
        return Integer.getInteger("abi.join.maxRetryParallel", 1);
    }

    /**
     * 工作节点数；不在 1 到 CPU 数之间时由调用方按 CPU 数决定
     */
    public int getWorkNodeSize() {
        // The default 0 lies outside 1 to the CPU count, so by default the caller picks the size
        // from the CPU count.
        return Integer.getInteger("abi.join.workNodeSize", 0);
    }

    public boolean isMemMonitorOpened() {
        return Boolean.parseBoolean(System.getProperty("abi.join.memMonitor", "true"));
    }

    /**
     * 老年代占用率低于该值（0 到 1）时任务直接提交
     */
    public double getDelayMemRatio() {
        // Unlike the integer getters, a malformed value throws NumberFormatException here instead
        // of falling back.
        return Double.parseDouble(System.getProperty("abi.join.delayMemRatio", "0.7"));
    }

    /**
     * 一个任务可绑定的最大数据量（行），-1 为不限
     */
    public long getMaxJoinDataLimit() {
        // Long.getLong is used here too, so a malformed value falls back to -1, meaning no limit.
        return Long.getLong("abi.join.maxJoinDataLimit", -1L);
    }

    /**
     * 数据量（行）不超过该值时任务视为安全
     */
    public long getSafeJoinDataLimit() {
        return Long.getLong("abi.join.safeJoinDataLimit", 1000000L);
    }

    /**
     * 行数不超过该值的任务为小任务
     */
    public long getSmallJoinThreadShold() {
        return Long.getLong("abi.join.smallJoinThreshold", 100000L);
    }

    public MemWarningLevel getMaxJoinDataTriggerLevel() {
        // The value must be an exact MemWarningLevel constant name; anything else throws
        // IllegalArgumentException.
        return MemWarningLevel.valueOf(System.getProperty("abi.join.maxJoinDataTriggerLevel", "ORANGE"));
    }

    public MemWarningLevel getRetryTriggerLevel() {
        return MemWarningLevel.valueOf(System.getProperty("abi.join.retryTriggerLevel", "YELLOW"));
    }
}
