package com.dornemex.abi.datasource.join.taskadvise;

/**
 * 任务分析器;
 * <p>
 * 任务分析器用于给出执行任务建议, 阻塞, 延迟或者立即执行
 *
 */
public interface TaskAdvisable {

    /**
     * 根据任务的属性给出建议, 如阻塞,延迟,执行
     *
     * @return 执行建议
     */
    TaskAdvise getAdvise();

}
