/*
 * Decides whether a join task may be submitted now or must wait, based on old-generation memory
 * usage. getAdvise returns SUBMIT when monitoring is off or usage is below the configured delay
 * ratio. It returns DELAY while any join task is running. Otherwise it adds the reading to a
 * sliding window of at most five samples and returns SUBMIT only once the window is full and
 * steady. The window and its timestamp live in the instance, so the same advisor must be reused
 * across calls for samples to build up.
 */
package com.dornemex.abi.datasource.join.taskadvise;

import com.dornemex.abi.common.memory.MemRuntimeMonitor;
import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.join.worknodes.JoinTaskManager;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存分析器
 * <p>
 * 根据获得的内存情况做出执行建议, 主要用于避免老年代内存溢出问题.
 *
 */
public class MemoryAdvisor implements TaskAdvisable {

    /* 变异系数判定值 */
    /*
        变异系数小于该值, 说明内存波动稳定
    */
    private static final double MAX_COEFFICIENT_VARIATION = 15.0;
    /* 缓存内存数据值, 为了计算方差 */
    private static final int MAX_CACHE_SIZE = 5;
    /**
     * Recent usage readings, oldest first, never more than MAX_CACHE_SIZE entries.
     */
    private List<Double> memUsedCache = new ArrayList<>(MAX_CACHE_SIZE);
    /* 上次缓存的内存数据时间 */
    private long recentCacheTime = -1;
    /* 缓冲的数据过期时间 */
    private static final long EXPIRE_TIME = 15 * 1000l;

    public TaskAdvise getAdvise() {

        if (!JoinConfig.getInstance().isMemMonitorOpened()) {
            return TaskAdvise.SUBMIT;
        }

        /* 检测内存使用情况 */
        double memUsedPercent = MemRuntimeMonitor.getInstance().getOldSpaceUsedPercent();
        /* 如果老年代内存使用小于指定值，满足要求, 一般不会出现内存溢出, 不进行处理 */
        if (memUsedPercent < JoinConfig.getInstance().getDelayMemRatio()) {
            // 当内存满足要求时, 清空缓存数据, 内部逻辑为: 按照最新的稳定的测量情况为基础
            // 如清除上次缓存的数据, 在下次如果刚好当前的数据为稳定时, 则会开启执行任务, 而上次的可能不满足稳定要求
            memUsedCache.clear();
            // -1 marks the window as empty, so the next sample skips the expiry check.
            recentCacheTime = -1;
            return TaskAdvise.SUBMIT;
        }

        /* 判断当前是否有正在进行的任务,有则执行延迟操作 */
        int totalRunningTaskCount = JoinTaskManager.getInstance().getTotalRunningTask();
        // Returning here before caching means the window only ever holds readings taken while no
        // join task was running.
        if(totalRunningTaskCount > 0){
            return TaskAdvise.DELAY;
        }

        /* 到达此处, 说明内存占比较大, 分析数据 */
        // 1, 缓存数据
        cacheMemUsedData(memUsedPercent);

        // 2. 数据不足则返回延迟处理
        if (memUsedCache.size() < MAX_CACHE_SIZE) {
            // For example, the first four high-usage calls after an empty window each return
            // DELAY.
            return TaskAdvise.DELAY;
        }

        // 计算变异系数
        double coefficient = caculateCoefficient();
        LogUtil.info(JoinUtil.joinLogPrefix()+ "recent memUsed data:" + memUsedCache + ", coefficient of variant:" + coefficient);
        if (coefficient < MAX_COEFFICIENT_VARIATION) {
            // 变异系数小, 波动稳定, 提交执行
            return TaskAdvise.SUBMIT;
        } else {
            // 变异系数大, 波动大,继续延迟
            return TaskAdvise.DELAY;
        }
    }

    /**
     * Population coefficient of variation, in percent. For samples 80, 82, 78, 80, 80 the mean is
     * 80 and the squared deviations sum to 8. The variance is 1.6, the deviation about 1.26 and
     * the result about 1.58, which is below 15 and gives SUBMIT.
     */
    private double caculateCoefficient() {
        // 一. 计算均值
        double average = caculateAverage();

        // 二. 计算方差
        double totalSquare = 0.0d;
        for (double used : memUsedCache) {
            totalSquare += Math.pow(used - average, 2.0d);
        }

        double stdDeviation = Math.sqrt(totalSquare / memUsedCache.size());

        // 三. 计算变异系数
        return stdDeviation / average * 100;
    }

    private double caculateAverage() {
        double total = 0.0;
        for (double used : memUsedCache) {
            total = total + used;
        }
        return total / (double) memUsedCache.size();
    }

    /**
     * If more than 15 seconds passed since the last sample, the whole window is dropped first so
     * stale readings never mix with fresh ones. When the window is full, the oldest entry is
     * evicted to keep five.
     */
    private void cacheMemUsedData(double memUsed) {
        long currentTime = System.currentTimeMillis();
        if (recentCacheTime != -1) {
            if (currentTime - recentCacheTime > EXPIRE_TIME) {
                memUsedCache.clear();
            }
        }

        if (memUsedCache.size() == MAX_CACHE_SIZE) {
            memUsedCache.remove(0);
        }

        memUsedCache.add(memUsed);
        recentCacheTime = currentTime;
    }

}
