package com.dornemex.abi.datasource.join.task;

/**
 * 任务状态变化 {@link TaskEvent} 事件监听器。
 * 
 * 
 */
public interface TaskEventListener {
	/**
	 * 监听任务状态变化。
	 * 
	 * 
	 * @param joinTaskRuntime 任务上下文
	 * @param eventType 事件类型
	 */
	void fireTaskEvent(JoinTaskRuntime joinTaskRuntime, TaskEvent.EventType eventType);
}
