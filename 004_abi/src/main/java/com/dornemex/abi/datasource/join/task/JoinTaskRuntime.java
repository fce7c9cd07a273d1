/*
 * Holds the changing state of one join task as it moves through waiting, running, finishing and
 * retries. This state includes the owning work node, status, cancel type, scale estimate,
 * progress, result, tracers and temp files. A task goes from WAITING to RUNNING through
 * validateAndStart, and only when the caller's node still owns it. end() then either counts a
 * retry or finishes the task for good, depending on whether the current cancel type is RETRY.
 * Cancellation is kept in a CancelSynchronizer, where a higher-priority type overrides a lower
 * one. checkTaskNormal turns the cancel flag, a request interrupt or a stored exception into a
 * thrown exception for running work. Status events go only to the listener registered under the
 * current work node ID.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.common.cache.TempFileCache;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.thread.GlobalScheduledExecutor;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceJoinException;
import com.dornemex.abi.datasource.join.DataJoinCancelException;
import com.dornemex.abi.datasource.join.cache.SharedJoinFileCacheCleaner;
import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * JOIN任务执行时的运行时对象，包含任务的运行的所需的实时数据。
 * 
 * 
 */
public class JoinTaskRuntime {
    
    /** join过程中任务的状态WAITING等待状态。 **/
    public static final int WAITING  = 0;
    /** join过程中任务的状态RUNNING运行状态。 **/
    public static final int RUNNING  = 1;
    /** join过程中任务的状态FINISHED完成状态。 **/
    public static final int FINISHED = 2;
    
	/** 任务开始时间。 **/
	private volatile long beginTime = -1;
	/** 任务的最终执行结果。 **/
	private JoinResult joinResult = new JoinResult();
	/** 任务ID。 **/
	private String taskId;
	/** 按工作节点ID记录的任务事件监听器。 **/
	private Map<String, TaskEventListener> taskEventListenerMap = new ConcurrentHashMap<>();
	/** 任务当前状态。 **/
	private AtomicInteger status = new AtomicInteger(WAITING);
	/** 任务超时监听。 **/
    private Set<TaskTimeoutListener> timeoutListeners = new HashSet<TaskTimeoutListener>();
    /** 任务中断监听。 **/
    private Set<TaskInterruptListener> interruptListeners = new HashSet<TaskInterruptListener>();
	/** 任务取消同步器。 **/
	private CancelSynchronizer cancelSync = new CancelSynchronizer();
	/** join任务的实体名称集合。 **/
	private Set<String> joinEntityNames;
	/** join的请求。 **/
	private JoinTaskRequest taskRequest;
	/** 任务当前所在的工作节点ID。 **/
	private volatile String workNodeId;
	/** 任务当前执行的进度。 **/
	private TaskProgress taskProgress;
	/** 任务对应的用户上下文。 **/
	private UserContext userContext;
	/** 任务规模（数据量）。 **/
	private AtomicLong totalAdviseRow = new AtomicLong(-1);
	/** 规模的分级。 **/
	private volatile TaskScale scale = TaskScale.SMALL;
	/** 重试次数，在JOIN任务重试时使用。 **/
	private int retryTimes = 0;
	/** 上次任务被偷的时间。 **/
	private volatile long preStolenTime = -1;
	/** 任务被偷的次数。 **/
	private AtomicInteger stolenCount = new AtomicInteger(0);
	/** 任务执行中生成的临时文件缓存，任务结束时清理。 **/
	private TempFileCache tempFileCache = new TempFileCache();
	/** JOIN中共享文件的key集合，任务正常结束时清理相关的共享文件。 **/
    private Set<String> sharedJoinFileKeys = Collections.synchronizedSet(new HashSet<>());
	/** 重试任务的最大容忍次数。**/
    private int maxRetrySurvival = JoinConfig.getInstance().getMaxSurvival();
	/** 任务trace的过程跟踪。 **/
	private TraceSpan traceSpan;
	/** JOIN步骤的过程跟踪，每一步JOIN都有对应的trace。 **/
	private Map<Long, JoinTracer> joinTracerMap = new HashMap<>();
    /** JOIN步骤序号。 **/
	private int joinOrder = 0;
	
	/**
	 * 构造函数。
	 * 
	 * 
	 * @param taskRequest
	 */
	public JoinTaskRuntime(JoinTaskRequest taskRequest) {
	    // The trace span is created before anything else. Task ID, entity names and user context
	    // are read from the request here. Progress starts empty, and status starts at WAITING
	    // through the field initialisers.
	    this.traceSpan = TraceSpan.createEmpty("JOIN任务");
	    this.traceSpan.addClassMethodAttribute(this.getClass().getName() + ".JoinTaskRuntime");
		this.taskRequest = taskRequest;
		this.taskId = taskRequest.getTaskId();
        this.joinEntityNames = taskRequest.getDataSetModel().getEntityNames();
		this.taskProgress = new TaskProgress();
		this.userContext = taskRequest.getUserContext();
	}
	
	/**
	 * 返回用户上下文。
	 * 
	 * 
	 */
	public UserContext getUserContext() {
		return this.userContext;
	}
	
	/**
	 * 任务上次被偷时间戳.
	 * 
	 * 
	 * @return 
	 */
	public long getPreStolenTime() {
		return preStolenTime;
	}
	
	/**
	 * 设置被偷任务时间戳。
	 * 
	 * 
	 * @param preStolenTime
	 */
	public void setPreStolenTime(long preStolenTime) {
		this.preStolenTime = preStolenTime;
	}
	
	/**
	 * 判断任务是否等待。
	 * 
	 * 
	 * @return
	 */
	public boolean isWaiting() {
		return status.get() == WAITING;
	}
	
	/**
	 * 返回原生请求体。
	 * 
	 * 
	 */
	public JoinTaskRequest getTaskRequest() {
		return taskRequest;
	}
	
	/**
	 * 偷次数加一，主要用于记录每个任务被偷的次数。
	 */
	public void increaseStolenCount() {
		stolenCount.incrementAndGet();
	}
	
	/**
     * 返回任务被偷的次数。
     * 
     * 
     *
     */
	public int getStolenCount() {
		return stolenCount.get();
	}
	
	/**
     * 获取任务当前所在的节点id。
     * 
     * 
     * @return
     */
	public String getWorkNodeId() {
		return workNodeId;
	}
	
	/**
	 * 返回任务涉及的总行数估值。
	 * 
	 * 
	 * @return
	 */
	public long getTotalAdviseRow() {
		return totalAdviseRow.get();
	}
	
	/**
	 * 返回重试次数。
	 * 
	 * 
	 * @return 
	 */
	public int getRetryTimes() {
		return retryTimes;
	}
	
	/**
	 * 获取任务开始时间。
	 * 
	 * 
	 * @return
	 */
	public long getBeginTime() {
		return beginTime;
	}
	
	/**
	 * 增加JOIN实体规模。
	 * 
	 * 
	 * @param totalAdviseRow
	 */
	public void addJoinAdviseRow(long totalAdviseRow) {
		this.totalAdviseRow.addAndGet(totalAdviseRow);
		// The scale is recomputed from the running total after every addition, and SCALECHANGED
		// fires even when the level stays the same. Because the total starts at -1, adding 50001
		// gives 50000, which is still SMALL; adding 1 more gives 50001, which is MEDIUM.
		this.scale = TaskScale.scaleOf(this.totalAdviseRow.get());
		fireTaskEvent(TaskEvent.EventType.SCALECHANGED);
	}
	
	/**
	 * 注册任务超时监听器。
	 * @param timeoutListener
	 */
	public void registerTimeoutListener(TaskTimeoutListener timeoutListener) {
		this.timeoutListeners.add(timeoutListener);
	}
	
	/**
	 * 任务中断监听。
	 * 
	 * 
	 * @param interruptListener
	 */
	public void registerInterruptedListener(TaskInterruptListener interruptListener) {
	    this.interruptListeners.add(interruptListener);
	}
	
	/**
	 * 返回任务大小等级。
	 * 
	 * 
	 * @return
	 */
	public TaskScale getScale() {
		return scale;
	}
	
	/**
	 * 设置任务工作节点id。
	 * 
	 * 
	 * @param workNodeId
	 */
	public void setWorkNodeId(String workNodeId) {
		this.workNodeId = workNodeId;
	}
	
	/**
	 * 判断重试任务是否容忍，如果容忍任务不算重试。
	 * 
	 * 
	 * @return
	 */
	public boolean survivalNotCancel() {
		// A task that has never been retried returns false and uses up no allowance. Otherwise
		// each call spends one unit of maxRetrySurvival: with an allowance of 2, the first two
		// calls return true and later ones return false. resetBeforeRetry does not restore the
		// allowance.
		if(retryTimes==0) {
			return false;
		}
		maxRetrySurvival--;
		if(maxRetrySurvival>=0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断该任务是否计算完成（无论正常、异常）。
	 * 
	 * 
	 * @return
	 */
	public boolean isFinished() {
		return status.get()==FINISHED;
	}
	
	/**
	 * 获取临时文件缓存。
	 * 
	 * 
	 * @return
	 */
	TempFileCache getTempQingFileCache() {
		return tempFileCache;
	}
	
	/**
	 * 校验任务后可以开始。
	 * 
	 * 
	 * @param currentWorkNodeId
	 * @return
	 */
	public boolean validateAndStart(String currentWorkNodeId) {
		synchronized(this) {
			// The ownership check and the switch to RUNNING share the lock used by
			// trySetNotRunInThisWorkNode. So a task cannot be both released from this node and
			// started by it.
			if (!workNodeId.equals(currentWorkNodeId)) {
				return false;
			}
			status.set(RUNNING);
		}
		// Begin time and the RUNNING event are set outside the lock. Until this point,
		// getRunningTime still reports 0.
		beginTime = System.currentTimeMillis();
		fireTaskEvent(TaskEvent.EventType.RUNNING);
		return true;
	}
	
	/**
     * 获取任务当前状态。
     * 
     * 
     * @return 
     */
	public int getStatus() {
		return status.get();
	}
	
	/**
	 * 获取结果。
	 * 
	 * 
	 * @return
	 */
	public JoinResult getJoinResult() {
		return joinResult;
	}
	
	/**
	 * 任务结束；取消类型为重试时按重试处理，否则将任务状态设置为FINISHED。
	 * 
	 * 
	 * @param result
	 */
	public void end(Object result) {
		// Only an exact RETRY cancel type takes the retry path. Any other cancel type, or none at
		// all, finishes the task for good.
		if(cancelSync.isEqual(TaskCancelType.RETRY)) {
			endForRetry(result);
		} else {
			endForFinish(result);
		}
	}
	
	/**
	 * 任务正常结束，此时完成共享join中的文件删除操作。
	 * 
	 * 
	 * @param result
	 */
	private void endForFinish(Object result) {
	    try {
	        // The FINISHED event fires before temp files are cleared and before the shared-file
	        // cleaner is scheduled. Listeners therefore run while the task's temp files still
	        // exist.
	        status.set(FINISHED);
	        joinResult.setResult(result);
	        fireTaskEvent(TaskEvent.EventType.FINISHED);
	        tempFileCache.clearTempFile();
	        //清理共享文件。
	        GlobalScheduledExecutor.schedule(new SharedJoinFileCacheCleaner(sharedJoinFileKeys));
	   
	    } finally {
	        // This runs even if the event, cleanup or scheduling above throws. In every case the
	        // trace is closed and the request's callback receives the plain result.
	        if(traceSpan!=null) {
                traceSpan.close();
            }
	        taskRequest.getJoinTaskCallback().finished(result, this);
	    }
	}
	
	/**
	 * 每个JOIN都有独立的序号，如果有重复JOIN那么后续的JOIN加入前面JOIN的子跟踪当中。
	 * @param leftEntityNames 左子JOIN的实体集合。
	 * @param rightEntityNames 右子JOIN的实体集合。
	 * @return
	 */
	protected synchronized JoinTracer newJoinTracer(Set<String> leftEntityNames, Set<String> rightEntityNames) {
	    // Steps are keyed by the sorted union of both sides' entity names. Left {B} with right {A}
	    // and left {A} with right {B} therefore share the key built from "[A, B]". The first
	    // request for a key gets a new top-level tracer with the next step index, starting at 1.
	    List<String> allEntityNames = new ArrayList<>();
	    allEntityNames.addAll(leftEntityNames);
	    allEntityNames.addAll(rightEntityNames);
	    Collections.sort(allEntityNames);
	    // The key is the String hash of the list's text, widened to long. Distinct name lists that
	    // hash alike share one entry.
	    long hashCode = allEntityNames.toString().hashCode();
        JoinTracer tracer = joinTracerMap.get(hashCode);
        if(null == tracer) {
	        tracer = new JoinTracer();
	        tracer.setJoinStepIndex(++joinOrder);
	        joinTracerMap.put(hashCode, tracer);
	        tracer.setLeftEntities(leftEntityNames);
	        tracer.setRightEntities(rightEntityNames);
	        return tracer;
	    }
	    // A repeated key returns a fresh sub-tracer attached under the first tracer for that key.
	    // The sub-tracer carries no step index and no entity names.
	    JoinTracer subTracer = new JoinTracer();
	    tracer.getSubTraces().add(subTracer);
	    return subTracer;
	}
	
	/**
	 * 清除任务的重试状态，能否清除具体查看取消类型的优先级和定义；如果不允许清除则返回false。
	 * 
	 * 
	 * @return
	 */
	public boolean resetBeforeRetry() {
		// The reset is refused when the current cancel type outranks RETRY. Nothing is then reset,
		// and the task keeps its present status.
		if(!cancelSync.clear()) {
			return false;
		}
		status.set(WAITING);
		this.taskProgress.clearForRetry();
		this.joinResult.clearExceptionForRetry();
		// Clearing the tracers and joinOrder makes step numbering restart at 1 on the next
		// attempt. retryTimes and stolenCount are kept across the reset.
		joinTracerMap.clear();
		joinOrder = 0;
		return true;
	}
	
	/**
	 * 任务以重试方式结束，需要判断是否超过最大重试次数，超过则以异常结束。
	 * 
	 * 
	 * @param result
	 */
	private void endForRetry(Object result) {
		//retry重试次数判断
		if(retryTimes < JoinConfig.getInstance().getMaxRetryTimes()) {
			// Below the configured maximum, the attempt is only counted and RETRY is fired. Status
			// is left unchanged, no result is stored and the request's callback is not called
			// here.
			retryTimes++;
			fireTaskEvent(TaskEvent.EventType.RETRY);
			return;
		}
		// Past the maximum, the task finishes with an EXCEED_MAX_RETRY_TIMES cancel exception,
		// which replaces any stored exception. The callback receives that exception rather than
		// the result.
		status.set(FINISHED);
		this.joinResult.clearExceptionForRetry();
		DataJoinCancelException cancelException = new DataJoinCancelException(TaskCancelType.EXCEED_MAX_RETRY_TIMES);
		joinResult.setException(cancelException);
		joinResult.setResult(result);
		fireTaskEvent(TaskEvent.EventType.FINISHED);
		tempFileCache.clearTempFile();;
		taskRequest.getJoinTaskCallback().finished(cancelException, this);
	}
	
	/**
	 * 处理任务的状态。
	 * 
	 * 
	 */
	private void fireTaskEvent(TaskEvent.EventType eventType) {
		// The listener is looked up by the task's work node ID at the moment of firing. Once that
		// ID changes, a listener registered under the old ID no longer gets events.
		TaskEventListener taskEventListener = taskEventListenerMap.get(workNodeId);
		if(null != taskEventListener) {
			taskEventListener.fireTaskEvent(this, eventType);
		}
	}
	
	/**
	 * 设置任务的异常状态。
	 * @param e
	 */
	public void setException(Throwable e) {
		joinResult.setException(e);
		taskRequest.getJoinTaskCallback().finished(e, this);
	}
	
	/**
	 * 任务仍在等待且未重试时，将任务的工作节点ID置空，使其不在本节点执行；成功返回true，失败false。
	 * @return
	 */
	public boolean trySetNotRunInThisWorkNode() {
		synchronized(this) {
			// A task can be released only while it is still WAITING and has never been retried.
			// The empty node ID then fails the equality check in validateAndStart for any
			// non-empty node ID.
			if(status.get()==WAITING && retryTimes == 0) {
				workNodeId = "";
				return true;
			}
			return false;
		}
	}
	
	/**
	 * 判断任务是否完成。
	 * 
	 * 
	 * @return
	 */
	public boolean isFinish() {
		return status.get()==FINISHED;
	}
	
	/**
	 * 任务涉及的实体名称列表。
	 * 
	 * 
	 * @return
	 */
	public Set<String> getJoinEntityNames() {
		return joinEntityNames;
	}
	
	/**
	 * 按当前工作节点ID设置任务事件监听器。
	 * 
	 * 
	 * @param taskEventListener
	 */
	public void setTaskListener(TaskEventListener taskEventListener) {
		// The listener is stored under the node ID current at registration. setWorkNodeId must
		// therefore be called first for events to reach it.
		taskEventListenerMap.put(workNodeId, taskEventListener);
	}
	
	/**
	 * 获取任务已经运行的时间。
	 * 
	 * 
	 * @return
	 */
	public long getRunningTime() {
		// Before validateAndStart has run, beginTime is -1, so the running time is reported as 0.
		if(beginTime == -1) {
			return 0;
		}
		return System.currentTimeMillis() - beginTime;
	}
	
	/**
	 * 返回任务ID。
	 * 
	 * 
	 * @return 任务ID。
	 */
	public String getTaskId() {
		return taskId;
	}
	
	/**
	 * 校验JOIN任务执行是否正常，不正常时抛出异常。
	 * 
	 * 
	 ***********************************************************************/
	public void checkTaskNormal() throws AbstractDataSourceException {
		// The checks run in a fixed order. A recorded cancel type wins first. Next comes an
		// interrupt on the request's invoke context, reported as MANUAL. Last comes any exception
		// already stored in the result.
		if (cancelSync.isCanceled()) {
			throw new DataJoinCancelException(cancelSync.get());
		}
		if(null != taskRequest.getRequestInvokeContext() && taskRequest.getRequestInvokeContext().isInterrupt()) {
		    throw new DataJoinCancelException(TaskCancelType.MANUAL);
		}
		Throwable e = joinResult.getCause();
		if(null != e) {
			// Stored data-source exceptions are rethrown unchanged. Anything else is wrapped in
			// DataSourceJoinException.
			if(e instanceof AbstractDataSourceException) {
			    throw (AbstractDataSourceException)e;
			}
			throw new DataSourceJoinException(e);
		}
	}
	
	/**
	 * 任务是否处于cancel的标记。
	 * 
	 * 
     **********************************************************/
	public boolean isCanceled() {
		return getCancelSync().isCanceled();
	}
	
	/**
     * 取消任务，不中断线程。
     * 
     * 
     * @param cancelType 取消类型
     */
	public void cancel(TaskCancelType cancelType) {
		// The synchronizer keeps the offered type only if it outranks the current one, but the
		// listeners below are notified for this call's type either way. TIMEOUT notifies timeout
		// listeners. EXCEED_MAX_LIMIT and EXCEED_MAX_RETRY_TIMES notify interrupt listeners. Other
		// types only set the flag.
		this.cancelSync.update(cancelType);
		switch (cancelType) {
			case TIMEOUT:
				for(TaskTimeoutListener l : timeoutListeners) {
					l.timeout(taskId, this);
				}
				break;
			case EXCEED_MAX_LIMIT:
		    case EXCEED_MAX_RETRY_TIMES:
		        for(TaskInterruptListener listener : this.interruptListeners) {
	                  listener.onInterrupted(this, cancelType);
		        }
		        break;
		    default:
			    break;
		}
	}
	
	/**
	 * 返回JOIN的轨迹集合。
	 * 
	 * @return
	 */
	public List<JoinTracer> getJoinTracerList() {
	    // Only top-level tracers are returned, ordered by ascending step index. Sub-tracers stay
	    // nested in their parent's list.
	    List<JoinTracer> tracers = new ArrayList<>();
	    tracers.addAll(joinTracerMap.values());
	    Collections.sort(tracers, new Comparator<JoinTracer>() {
            @Override
            public int compare(JoinTracer o1, JoinTracer o2) {
                int o1Index = o1.getJoinStepIndex();
                int o2Index = o2.getJoinStepIndex();
                int diff = o1Index - o2Index;
                if(diff<0) {
                    return -1;
                }
                if(diff>0) {
                    return 1;
                }
                return 0;
            }
        });
	    return tracers;
	}

	/**
     * 记录已经处理的行数。
     * 
     * 
     */
	public void increaseRowCount() {
		this.taskProgress.dealOneRow();
    }
	
	/**
	 * 当前JOIN任务的执行情况。
	 * 
	 * 
	 * @return 
	 */
	public TaskProgress getTaskProgress() {
		return this.taskProgress;
	}
	
	/**
	 * 任务取消的状态和对应的同步器。
	 * 
	 * 
	 * @see TaskCancelType
	 */
	static class CancelSynchronizer {
		private TaskCancelType cancelType = null;
		private volatile boolean canceled = false;
		
		public synchronized TaskCancelType get() {
			return this.cancelType;
		}
		
		public boolean isCanceled() {
			return this.canceled;
		}
		
		/**
		 * 清理取消类型。
		 * 
		 * 
		 * @return 是否能清除;
		 */
		public synchronized boolean clear() {
			// A type with priority at or below RETRY can be cleared, and so can an empty cancel
			// state. A higher type stays in place and blocks the retry.
			if(cancelType != null && cancelType.getPriority()>TaskCancelType.RETRY.getPriority()) {
				return false;
			}
			cancelType = null;
			canceled = false;		
			return true;
		}
		
		/**
		 * 修改当前取消标记，只有优先级更高的类型才会覆盖当前类型。
		 * 
		 * 
		 * @param newCancelType 
		 */
		public synchronized void update(TaskCancelType newCancelType) {
			// A new type replaces the current one only if its priority is strictly higher, so an
			// equal or lower type changes nothing. The first type offered always sets the canceled
			// flag.
			if(null == cancelType || cancelType.getPriority() < newCancelType.getPriority()) {
				this.cancelType = newCancelType;
				this.canceled = true;
			}
		}
		
		/**
		 * 判断取消标记是该种类型。
		 * 
		 * @param target
		 * @return
		 */
		public synchronized boolean isEqual(TaskCancelType target) {
			return cancelType == target;
		}
	}

	/**
	 * @return the traceSpan
	 */
	public TraceSpan getTraceSpan() {
		return traceSpan;
	}
	
	/**
	 * 添加子的trace。
	 * @param childTraceSpan
	 */
	public void appendToParentTraceSpan(TraceSpan childTraceSpan) {
        // The child span is added to the task span's own list of children.
        this.traceSpan.getChildren().add(childTraceSpan);
    }

	/**
	 * @return the cancelSync
	 */
	public CancelSynchronizer getCancelSync() {
		return cancelSync;
	}
	
	/**
	 * 添加JOIN中的文件key。
	 * @param sharedFileKey
	 */
	public void addSharedJoinedFileKey(String sharedFileKey) {
	    this.sharedJoinFileKeys.add(sharedFileKey);
	}
	
}
