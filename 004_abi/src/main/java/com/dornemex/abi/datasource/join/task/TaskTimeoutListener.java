package com.dornemex.abi.datasource.join.task;

/**
 * 超时监听接口。
 * 
 * 
 */
public interface TaskTimeoutListener {

    /**
     * 任务超时。
     * 
     * 
     * @param taskId 任务ID
     * @param taskRuntime 任务运行时
     */
    void timeout(String taskId, JoinTaskRuntime taskRuntime);
}
