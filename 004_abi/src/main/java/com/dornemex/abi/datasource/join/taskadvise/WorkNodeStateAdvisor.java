/*
 * Advises BLOCK while a retry task is pending or all join work nodes are busy, and SUBMIT
 * otherwise. The retry check comes first, so pending retries block new work even when nodes are
 * free.
 */
package com.dornemex.abi.datasource.join.taskadvise;

import com.dornemex.abi.datasource.join.worknodes.JoinTaskManager;
import com.dornemex.abi.datasource.join.worknodes.TaskRetryExecutor;

/**
 * 任务节点状态分析器
 * <p>
 * 用于判断当前任务节点执行情况,如果节点都全载,则额外的任务直接提交给节点阻塞等待即可,不需要再另设任务队列避免出现双重阻塞
 *
 */
public class WorkNodeStateAdvisor implements TaskAdvisable {

    @Override
    public TaskAdvise getAdvise() {

        // 任务重试优先级最高, 有重试任务时阻塞
        if (TaskRetryExecutor.getInstance().hasRetryTask()) {
            return TaskAdvise.BLOCK;
        }

        boolean isAllJoinWorkNodeFullLoaded = JoinTaskManager.getInstance().isWorkNodesBusy();
        return isAllJoinWorkNodeFullLoaded ? TaskAdvise.BLOCK : TaskAdvise.SUBMIT;
    }

}
