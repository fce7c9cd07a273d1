/*
 * Tracks one work node's load as a small state machine over IDLE, LOADED and FULLLOADED.
 * changeState looks up the processor for the current state, and that processor adjusts the
 * loaded-task count and returns the next state. The node also keeps a count of large-scale tasks
 * and a set of long-running task ids. newCopy gives independent snapshots for the selection
 * filters.
 */
package com.dornemex.abi.datasource.join.worknodes;

import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.datasource.join.task.TaskEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * work node state object, track the work node state
 * </p>
 * 
 */
public class NodeState {
	/**
	 * Volatile so that a state written in changeState is visible to threads that read it through
	 * getState or newCopy.
	 */
	private volatile NodeStateType stateType;
	/**
	 * Both LoadState and FullLoadState compare the loaded-task count to this value.
	 */
	private int maxRunningTaskLimit;
	private AtomicInteger taskLoadedCount = new AtomicInteger(0);
	// ids of the long time running tasks on this node
	private Set<String> longTimeTaskIds = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * One processor per state type, each bound to this instance's counters; changeState chooses
	 * one by the current state.
	 */
	private Map<NodeStateType, StateChangable> stateChangeProcessors = new HashMap<>();
	/**
	 * Changed only through increamentLargeScale and descreamentLargeScale, which callers must
	 * pair.
	 */
	private AtomicInteger largeScaleTaskCount = new AtomicInteger(0);
	
	/**
	 * whether use memory monitor or not? the decision will affect the 
	 * max running task limit of {@code NodeState}
	 * @param nodeThreadPoolSize
	 * @return
	 */
	public static NodeState initState(int nodeThreadPoolSize) {
		// With the memory monitor on, the limit equals the thread pool size, for example 4 for a
		// pool of 4; with it off, the limit is a fixed 10.
		if (JoinConfig.getInstance().isMemMonitorOpened()) {
			return new NodeState(NodeStateType.IDLE, nodeThreadPoolSize);

		} else {
			return new NodeState(NodeStateType.IDLE, 10);

		}
	}

	protected NodeState(NodeStateType stateType, int maxRunningTaskLimit) {
		this.stateType = stateType;
		this.maxRunningTaskLimit = maxRunningTaskLimit;

		stateChangeProcessors.put(NodeStateType.IDLE, new IdleState());
		stateChangeProcessors.put(NodeStateType.LOADED, new LoadState());
		stateChangeProcessors.put(NodeStateType.FULLLOADED, new FullLoadState());
	}

	public int getMaxRunningTaskLimit() {
		return maxRunningTaskLimit;
	}

	public Set<String> getLongTimeTaskIds() {
		return longTimeTaskIds;
	}

	public NodeStateType getState() {
		return stateType;
	}

	boolean longTimeRunTaskExist(String taskID) {
		return longTimeTaskIds.contains(taskID);
	}

	/**
	 * Example with a limit of 4: a LOADED node with 3 tasks gets SUBMIT, the count becomes 4 and
	 * the state becomes FULLLOADED. FINISHED and STOLEN both take a task off. LONGTIME_RUNNING
	 * only records the id and leaves the state unchanged. Any other event type is ignored.
	 */
	public void changeState(TaskEvent event) {
		String taskId = event.getTaskId();
		TaskEvent.EventType eventType = event.getEventType();

		StateChangable stateChangeProcessor = stateChangeProcessors.get(stateType);

		switch (eventType) {
		case SUBMIT:
			stateType = stateChangeProcessor.onCreate(taskId);
			break;
		case FINISHED:
		case STOLEN:
			stateType = stateChangeProcessor.onFinished(taskId);
			break;
		case LONGTIME_RUNNING:
			longTimeTaskIds.add(taskId);
			break;
		default:
			break;
		}


	}
	public int getLargeScaleCount(){
		return largeScaleTaskCount.get();
	}
	public void increamentLargeScale(){
		largeScaleTaskCount.incrementAndGet();
	}
	public void descreamentLargeScale(){
		largeScaleTaskCount.decrementAndGet();
	}
	public boolean hasLongTimeRunningTask(){
		return longTimeTaskIds.size()>0;
	}
	public int getTaskLoadedCount(){
		return taskLoadedCount.get();
	}
	/**
	 * The copy gets its own counters, set and processors, so later changes to this node never show
	 * in a snapshot already taken.
	 */
	public NodeState newCopy(){
		NodeState ns=new NodeState(this.stateType,this.maxRunningTaskLimit);
		ns.taskLoadedCount.set(taskLoadedCount.get());
		ns.longTimeTaskIds.addAll(this.longTimeTaskIds);
		ns.largeScaleTaskCount.set(this.getLargeScaleCount());
		return ns;
	}
	/**
	 * On the first SUBMIT the count goes from 0 to 1 and the node becomes LOADED; a FINISHED or
	 * STOLEN event while idle throws.
	 */
	private class IdleState implements StateChangable {

		@Override
		public NodeStateType onCreate(String taskId) {
			taskLoadedCount.incrementAndGet();
			return NodeStateType.LOADED;
		}

		@Override
		public NodeStateType onFinished(String taskId) {
			throw new UnsupportedOperationException("an idle state work node is impposable to finish a join work");
		}

	}

	private class LoadState implements StateChangable {

		@Override
		public NodeStateType onCreate(String taskId) {
			int count = taskLoadedCount.incrementAndGet();
			// Only an exact match moves the node to FULLLOADED: with a limit of 4, a count of 3
			// stays LOADED and a count of 4 becomes FULLLOADED.
			return count == maxRunningTaskLimit ? NodeStateType.FULLLOADED : NodeStateType.LOADED;
		}

		@Override
		public NodeStateType onFinished(String taskId) {
			int count = taskLoadedCount.decrementAndGet();
			// Removes the finished task's id so that the long-time filter stops excluding this
			// node once none remain.
			longTimeTaskIds.remove(taskId);
			if (count == 0) {
				return NodeStateType.IDLE;
			} else {
				return NodeStateType.LOADED;
			}

		}

	}

	private class FullLoadState implements StateChangable {

		@Override
		public NodeStateType onCreate(String taskId) {
			// Submitting to a full node throws, so callers must keep full nodes away from submits,
			// as NotFullLoadNodeFilter does.
			throw new UnsupportedOperationException("a fullloaded state worknode is impposable to create a join work");
		}

		@Override
		public NodeStateType onFinished(String taskId) {
			// Example with a limit of 4: a count of 4 drops to 3 and the node returns LOADED.
			int count = taskLoadedCount.decrementAndGet();
			longTimeTaskIds.remove(taskId);
			return count == maxRunningTaskLimit ? NodeStateType.FULLLOADED : NodeStateType.LOADED;
		}

	}

	/**
	 * <p>
	 * the interface to depict the state changable.
	 * </p>
	 * 
	 */
	private interface StateChangable {
		/**
		 * when new work task created on this node
		 * 
		 * @param taskId
		 */
		public NodeStateType onCreate(String taskId);

		/**
		 * when work task finished on this node
		 * 
		 * @param taskId
		 */
		public NodeStateType onFinished(String taskId);
	}

}
