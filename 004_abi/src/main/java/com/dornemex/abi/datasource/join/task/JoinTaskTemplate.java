/*
 * Base class for the recursive steps of one join. Every step shares the same JoinTaskRuntime.
 * compute sets the task's user context on the executing thread and then takes one of two paths. A
 * root task first claims the task for the node captured at construction. It then checks task
 * health, runs doCompute, and always calls setException and end. A middle task skips the claim and
 * end; it checks health and, on failure, completes exceptionally without computing.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.base.AbstractRecursiveTask;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.util.LogUtil;

/**
 * JOIN任务的抽象模板类。
 * 
 * 
 */
public abstract class JoinTaskTemplate<T> extends AbstractRecursiveTask<T> {
	
	/** 任务的上下文中的运行时对象。**/
	protected JoinTaskRuntime taskRuntime;
	/** 是否为根任务。**/
	private boolean isRootTask = false;
	/** 记录所执行的节点ID。**/
	private String workNodeID;
	/** 任务ID。**/
	private String taskId;
	
	/**
	 * 构造函数。
	 * 
	 * 
	 * @param taskRuntime 任务上下文中的运行时对象
	 * @param isRootTask 是否为根任务
	 */
	JoinTaskTemplate(JoinTaskRuntime taskRuntime, boolean isRootTask) {
		this.taskRuntime = taskRuntime;
		this.isRootTask = isRootTask;
		this.workNodeID = taskRuntime.getWorkNodeId();
		this.taskId = taskRuntime.getTaskId();
	}
	
	/**
	 * 获取任务上下文中的运行时对象。
	 * 
	 * 
	 * @return 任务的运行时对象
	 */
	JoinTaskRuntime getTaskRuntime() {
		return taskRuntime;
	}
	
	/**
	 * 执行JOIN过程中的计算，分为两种方式：
	 * 1) 中间过程步骤，执行前校验任务是否正常；
	 * 2) 根任务，执行前校验任务是否仍由当前节点执行，执行后结束任务。
	 */
	@Override
	protected T compute() {
        UserContext.setCurrent(taskRuntime.getUserContext());
		if(isRootTask) {
			return doRootCompute();
		}
		return doMiddleTaskCompute();
	}
	
	/**
	 * 
	 * 1）执行计算前校验任务是否已经被取消；
	 * 2）如果任务未取消，执行当前任务；
	 * 3）在taskruntime中记录异常。
	 * @return
	 */
	private T doMiddleTaskCompute() {
		try {
			this.taskRuntime.checkTaskNormal();
		} catch (AbstractDataSourceException e) {
			completeExceptionally(e);
			return null;
		}
		T value = doCompute();
		// Whatever exception this task completed with, possibly none, is passed to the runtime.
		// The runtime stores it and notifies the request's callback.
		taskRuntime.setException(getException());
		return value;
	}
	
	/**
	 * 1) 校验任务，如果已被其他节点执行则放弃；
	 * 2) 执行前校验任务是否正常，异常时标记当前任务异常完成；
	 * 3) 任务执行后必须执行end方法。
	 * @return
	 */
	private T doRootCompute() {
		// The node ID was captured in the constructor. If the task was released or moved since
		// then, this returns null without calling end.
		if(!this.taskRuntime.validateAndStart(workNodeID)) {
			printDebug(JoinUtil.joinLogPrefix()+"current task is stolen and executed by other node,"+"taskId:"+taskId);
			return null;
		}
		T value = null;
		try {
			this.taskRuntime.checkTaskNormal();
			value = doCompute();
		} catch (Exception e) {
			completeExceptionally(e);
			return value;
		} finally {
			// This runs after success and after failure. After an exception, value is still null,
			// so end receives null.
			taskRuntime.setException(getException());
			taskRuntime.end(value);
		}
		return value;
	}

	/**
	 * 记录DEBUG日志。
	 * 
	 * 
	 * @param debugMsg 日志内容
	 */
	private void printDebug(String debugMsg) {
        LogUtil.info(debugMsg);
    }
	
	/**
	 *实际执行JOIN任务的计算。
	 * 
	 * 
	 * @return
	 */
	protected abstract T doCompute();
}
