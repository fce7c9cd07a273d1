package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;

/**
 * 任务停止监听，不由超时引起的停止。
 * 
 * 
 *
 */
public interface TaskInterruptListener {
    
    /**
     * 任务因超过最大限制或最大重试次数被中断时触发。
     * 
     * 
     * @param taskRuntime 任务运行时对象
     * @param taskCancelType 取消标记
     */
    void onInterrupted(JoinTaskRuntime taskRuntime, TaskCancelType taskCancelType);

}
