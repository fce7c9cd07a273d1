/*
 * Holds the settings for a join: an assigned strategy (null when none is given), whether the
 * joined data is cached and its page size, whether to partition and the bucket size, and an
 * asynchronous flag. The strategy, caching and partition flags are fixed once the object is built.
 * Bucket size, page size and the flag can still be changed through setters.
 */
package com.dornemex.abi.datasource.join;

import com.dornemex.abi.datasource.join.base.JoinFactory;

/**
 * 连接选项
 *
 */
public class JoinOption {

    private JoinFactory.JoinStrategy assignmentJoinStrategy = null;
    private boolean cacheJoinDataSet = true;
    private int cachePageSize;
    private boolean partitionIfNeed = true;
    private int bucketSize = 10;
    /**
     * Not a constructor argument, so every new option starts asynchronous until setAsyn(false) is
     * called.
     */
    private boolean asyn = true;

    /**
     *  构建一个连接选项
     * @param assignmentJoinStrategy 需要的连接策略
     * @param cacheJoinDataSet 是否使用缓存
     * @param cachePageSize 缓存页大小
     * @param partitionIfNeed 是否在需要时分区
     * @param bucketSize 桶大小
     */
    public JoinOption(JoinFactory.JoinStrategy assignmentJoinStrategy, boolean cacheJoinDataSet, int cachePageSize, boolean partitionIfNeed, int bucketSize) {
        this.assignmentJoinStrategy = assignmentJoinStrategy;
        this.cacheJoinDataSet = cacheJoinDataSet;
        this.cachePageSize = cachePageSize;
        this.partitionIfNeed = partitionIfNeed;
        this.bucketSize = bucketSize;
    }

    public static JoinOption newDefaultOption() {
        // Defaults: no assigned strategy, caching on with 5000 per page, partitioning on, 10
        // buckets.
        return new JoinOption(null,true,5000,true,10);
    }

    public boolean isCacheJoinDataSet() {
        return cacheJoinDataSet;
    }

    public JoinFactory.JoinStrategy getAssignmentJoinStrategy() {
        return assignmentJoinStrategy;
    }

    public int getCachePageSize() {
        return cachePageSize;
    }

    public boolean isPartitionIfNeed() {
        return partitionIfNeed;
    }

    public int getBucketSize() {
        return bucketSize;
    }

    public void setBucketSize(int bucketSize) {
        this.bucketSize = bucketSize;
    }
    public void setCachePageSize(int cachePageSize) {
        this.cachePageSize = cachePageSize;
    }

    public boolean isAsyn() {
        return asyn;
    }

    public void setAsyn(boolean asyn) {
        this.asyn = asyn;
    }
}
