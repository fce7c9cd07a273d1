package com.dornemex.abi.datasource.join.taskadvise;

/**
 * 执行任务建议;
 * <p>
 * 该枚举表示任务分析器对于当前任务的建议, 阻塞, 延迟, 执行
 */
public enum TaskAdvise {
    /**
     * BLOCK comes from retries or full work nodes, DELAY from memory pressure, SUBMIT otherwise.
     */
    BLOCK, DELAY, SUBMIT;
}
