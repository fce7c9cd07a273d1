package com.dornemex.abi.datasource.join.task;

/**
 * 任务在状态流转时需要通知给监听器的事件。
 * 
 * 
 */
public class TaskEvent {
	/** 任务所对应的运行时上下文。 **/
	private JoinTaskRuntime joinTaskRuntime;
	/** 事件类型。 **/
	private EventType eventType;
	
	/**
	 * 任务事件构造函数。
	 * 
	 * 
	 * @param joinTaskRuntime 上下文信息
	 * @param eventType 事件类型
	 */
	public TaskEvent(JoinTaskRuntime joinTaskRuntime, EventType eventType) {
		this.joinTaskRuntime = joinTaskRuntime;
		this.eventType = eventType;
	}
	
	/**
	 * 返回任务上下文。
	 * 
	 * 
	 * @return
	 */
	public JoinTaskRuntime getJoinTaskRuntime() {
		return joinTaskRuntime;
	}
	
	/**
	 * 通过任务上下文获取TaskID。
	 * 
	 * 
	 * @return 
	 */
	public String getTaskId() {
		// This needs a runtime that is not null.
		return joinTaskRuntime.getTaskId();
	}
	
	/**
	 * 获取事件类型 {@link EventType}。
	 * 
	 * 
	 * @return
	 */
	public EventType getEventType() {
		// The shown runtime fires RUNNING, SCALECHANGED, FINISHED and RETRY.
		return eventType;
	}
	
	/**
	 * 任务可能的状态变化触发的事件。
	 * 
	 * 
	 */
	public enum EventType {
		
        /** 任务提交。 **/
		SUBMIT, 
		/** 运行。 **/
		RUNNING,
		/** 任务规模变化。 **/
		SCALECHANGED, 
		/** 任务被偷窃。 **/
		STOLEN,
		/** 任务完成。 **/
		FINISHED,
		/** 任务长时间运行。 **/
		LONGTIME_RUNNING,
		/** 任务重试。 **/
		RETRY
	}
}
