/*
 * Runs join tasks on a fork-join pool and keeps, per task id, the runtime of each task placed on
 * this node. Every change to that runtime map and to the node state goes through one event thread
 * that takes events from a queue in order. Callers that need an answer (submit, steal) enqueue an
 * event and block on its latch. Task listeners, the timeout path and the memory observer only
 * enqueue finish, retry, scale, check or cancel events. After each state-changing event, the node
 * listener gets the state before and after, so setNodeStateListener must be called before any such
 * event runs.
 */
package com.dornemex.abi.datasource.join.worknodes;

import com.dornemex.abi.common.memory.MemWarningLevel;
import com.dornemex.abi.common.memory.MemoryObserver;
import com.dornemex.abi.datasource.exception.JoinRejectedExecutionException;
import com.dornemex.abi.datasource.join.base.ForkJoinPool;
import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.datasource.join.task.JoinRootTask;
import com.dornemex.abi.datasource.join.task.JoinTaskRequest;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.join.task.TaskEvent;
import com.dornemex.abi.datasource.join.task.TaskEventListener;
import com.dornemex.abi.datasource.join.task.TaskScale;
import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Confines its mutable data to the single event thread, so the plain HashMap below is read and
 * written only from event runInternal bodies and the helper methods they call.
 */
class JoinWorkNode {
    private ForkJoinPool forkJoinPool;
    /**
     * Keyed by task id; a second put with the same id replaces the earlier runtime.
     */
    private Map<String, JoinTaskRuntime> taskRuntimeMaps = new HashMap<>();
    private TaskEventListener taskEventListener = new TaskListener();
    private NodeStateChangLisener stateChangLisener;
    /**
     * Volatile so getMaxLimit and getNodeStateCopy on other threads see the current reference; the
     * state object itself is changed only by events.
     */
    private volatile NodeState nodeState;

    private static int workNodeCount = 0;
    private String myWorkNodeId;

    private LinkedBlockingQueue<EventRunner> eventQueues = new LinkedBlockingQueue<>();
    private ExecutorService eventExecutor = Executors.newSingleThreadExecutor(new ThreadPoolManage.NamedThreadFactory("ABI-Join-Task-Event-Thread"));

    private GlobalTaskCounter globalTaskCounter;

    JoinWorkNode(int poolSize, GlobalTaskCounter globalTaskCounter) {
        this.forkJoinPool = new ForkJoinPool(poolSize, new ForkJoinPool.NamedForkJoinWorkerThreadFactory("ABI-Join-Task-Worker-Thread"));
        this.nodeState = NodeState.initState(poolSize);

        this.globalTaskCounter = globalTaskCounter;
        // Ids follow construction order: the first node is WorkNode_0, the next WorkNode_1, and so
        // on.
        this.myWorkNodeId = "WorkNode_" + workNodeCount++;
        // Starts the consumer loop at once, so events offered from the first submit onward are
        // processed.
        this.eventExecutor.submit(new EventExecuteLoop());
    }

    /**
     * Builds a runtime bound to this node with its listeners, enqueues the submit and blocks until
     * the event thread has handled it. It throws if the event threw or was abandoned after the
     * wait in getSubmitResult ran out.
     */
    JoinTaskRuntime submitJoin(JoinTaskRequest taskRequest) throws InterruptedException, JoinRejectedExecutionException {
        JoinTaskRuntime runtime = createTaskRuntime(taskRequest);
        SubmitEvent event = new SubmitEvent(runtime);
        if (!this.eventQueues.offer(event)) {
            LogUtil.warn("task join the queue failed,taskId:" + taskRequest.getTaskId());
        }
        if (!event.getSubmitResult()) {
            throw new JoinRejectedExecutionException("submit task failed,taskId:" + taskRequest.getTaskId());
        }
        return runtime;
    }

    /**
     * Rebinds an existing runtime to this node and its listener, but does not register the timeout
     * and interrupted listeners that createTaskRuntime adds.
     */
    void submitJoin(JoinTaskRuntime runtime) throws InterruptedException, JoinRejectedExecutionException {
        runtime.setWorkNodeId(myWorkNodeId);
        runtime.setTaskListener(taskEventListener);
        SubmitEvent event = new SubmitEvent(runtime);
        if (!this.eventQueues.offer(event)) {
            LogUtil.warn("task join the queue failed,taskId:" + runtime.getTaskId());
        }
        if (!event.getSubmitResult()) {
            throw new JoinRejectedExecutionException("submit task failed,taskId:" + runtime.getTaskId());
        }
    }

    public String getMyWorkNodeId() {
        return myWorkNodeId;
    }

    public int getMaxLimit() {
        return this.nodeState.getMaxRunningTaskLimit();
    }

    /**
     * Returns a waiting task now removed from this node, or null if none qualified or the event
     * did not start within 30 seconds.
     */
    JoinTaskRuntime tryRemoveWaitingTask() throws InterruptedException {
        StealWaitingTaskEvent stealEvent = new StealWaitingTaskEvent();
        if (!this.eventQueues.offer(stealEvent)) {
            LogUtil.warn("task join the queue failed");
        }
        return stealEvent.getResult();
    }

    NodeState getNodeStateCopy() {
        // A copy, so callers read a snapshot the event thread will not change under them.
        return this.nodeState.newCopy();
    }

    void setNodeStateListener(NodeStateChangLisener stateChangLisener) {
        this.stateChangLisener = stateChangLisener;
    }

    private JoinTaskRuntime createTaskRuntime(JoinTaskRequest taskRequest) {
        JoinTaskRuntime runtime = new JoinTaskRuntime(taskRequest);
        runtime.setWorkNodeId(myWorkNodeId);
        runtime.setTaskListener(taskEventListener);
        // Timeout notifications go to both the retry executor and the monitor recorder;
        // interruptions go only to the recorder.
        runtime.registerTimeoutListener(TaskRetryExecutor.getInstance().timeoutListener());
        runtime.registerTimeoutListener(JoinTaskManager.getInstance().getTaskMonitorDataRecorder());
        runtime.registerInterruptedListener(JoinTaskManager.getInstance().getTaskMonitorDataRecorder());
        return runtime;
    }

    /**
     * 检测一下当前节点是否存在长时间运行的任务
     */
    void checkLongTimeRunningTask() {
        // Fire-and-forget: the scan runs later on the event thread and no result is returned.
        if (!this.eventQueues.offer(new LongRunningCheckEvent())) {
            LogUtil.warn("task join the queue failed");
        }
    }

    /**
     * 因任务执行时间太长需要超时重试
     *
     * @param runtime 超时任务
     */
    void forceFinishRetryTaskOnTimeout(JoinTaskRuntime runtime) {
        // Queues the same FinishEvent a FINISHED task event would, so the node drops the task and
        // releases counts without waiting for the task to report.
        FinishEvent event = new FinishEvent(runtime);
        if (!this.eventQueues.offer(event)) {
            LogUtil.warn("task join the queue failed,taskId:" + runtime.getTaskId());
        }
    }

    /**
     * Runtimes are compared in milliseconds against config values multiplied by 1000. With timeout
     * 300 and longJoinTime 60: 400000 ms is cancelled as TIMEOUT and not returned; 90000 ms with
     * status 1 and not yet flagged is returned; 30000 ms is skipped.
     */
    private List<JoinTaskRuntime> selectLongRunningTask() {
        List<JoinTaskRuntime> longRunningTaskRuntimes = new ArrayList<>();
        Collection<JoinTaskRuntime> runtimes = this.taskRuntimeMaps.values();
        long longJoinTime = JoinConfig.getInstance().getLongJoinTime();
        for (JoinTaskRuntime taskRuntime : runtimes) {
            long runningTime = taskRuntime.getRunningTime();
            // Checked before the status test, so a task past the timeout is cancelled whatever its
            // status.
            if (runningTime >= (JoinConfig.getInstance().getTimeout() * 1000L)) {
                taskRuntime.cancel(TaskCancelType.TIMEOUT);
                continue;
            }
            //取消任务或已经是长时间运行任务就略过
            //非运行状态任务跳过
            if (nodeState.longTimeRunTaskExist(taskRuntime.getTaskId()) || taskRuntime.getStatus() != 1 ||
                    runningTime < longJoinTime * 1000L) {
                continue;
            }
            longRunningTaskRuntimes.add(taskRuntime);
        }
        return longRunningTaskRuntimes;
    }

    /**
     * Called on whatever thread raises the task event; it only enqueues, so the map and node state
     * are still changed on the event thread. Types other than the three handled are ignored.
     */
    private class TaskListener implements TaskEventListener {
        @Override
        public void fireTaskEvent(JoinTaskRuntime runtime, TaskEvent.EventType eventType) {
            switch (eventType) {
                case FINISHED:
                    if (!eventQueues.offer(new FinishEvent(runtime))) {
                        LogUtil.warn("task join the queue failed,taskId:" + runtime.getTaskId());
                    }
                    break;
                case RETRY:
                    if (!eventQueues.offer(new RetryEvent(runtime))) {
                        LogUtil.warn("task join the queue failed,taskId:" + runtime.getTaskId());
                    }
                    break;
                case SCALECHANGED:
                    if (!eventQueues.offer(new ScaleChangedEvent(runtime))) {
                        LogUtil.warn("task join the queue failed,taskId:" + runtime.getTaskId());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class EventExecuteLoop implements Runnable {
        private boolean running = true;

        @Override
        public void run() {
            try {
                while (running) {
                    // Blocks until an event arrives; an interrupt ends the loop and is only
                    // logged.
                    EventRunner event = eventQueues.take();
                    executeEvent(event);
                }
            } catch (InterruptedException e) {
                LogUtil.error("Event executor thread interrupted", e);
            }
        }

        public void stop() {
            this.running = false;
        }

        /**
         * Catching here keeps one failing event from ending the loop, and handleException releases
         * any caller blocked on that event.
         */
        private void executeEvent(EventRunner event) {
            try {
                event.runEvent();
            } catch (Exception e) {
                event.handleException(e);
                LogUtil.error("event run failed", e);
            }
        }
    }

    /**
     * The CAS pair makes each event either run or be abandoned by a caller that stopped waiting,
     * never both. Whichever of beginRun and setTimeout moves the status off WAITING first wins.
     */
    private abstract class EventRunnerAdapter implements EventRunner {
        public static final int STATUS_WAITING = 0;
        public static final int STATUS_RUNNING = 1;
        public static final int STATUS_TIMEOUT = 2;

        protected AtomicInteger stats = new AtomicInteger(STATUS_WAITING);

        protected boolean beginRun() {
            return stats.compareAndSet(STATUS_WAITING, STATUS_RUNNING);
        }

        protected boolean setTimeout() {
            return stats.compareAndSet(STATUS_WAITING, STATUS_TIMEOUT);
        }

        @Override
        public void runEvent() {
            if (!beginRun()) {
                // An event the caller already marked as timed out is dropped, so a submit reported
                // as rejected is never put on the node later.
                return;
            }
            runInternal();
        }

        protected abstract void runInternal();

        /**
         * Default no-op; events with no waiting caller only get logged by the loop.
         */
        public void handleException(Exception e) {

        }
    }

    private interface EventRunner {
        void runEvent();

        void handleException(Exception e);
    }

    private class CancelTaskEvent extends EventRunnerAdapter {
        private MemWarningLevel warningLevel;

        public CancelTaskEvent(MemWarningLevel warningLevel) {
            this.warningLevel = warningLevel;
        }

        @Override
        protected void runInternal() {
            // YELLOW and BLUE share one path that applies its own trigger-level check. ORANGE and
            // RED cancel more widely, and other levels do nothing.
            switch (warningLevel) {
                case YELLOW:
                case BLUE:
                    cancelExceedMaxLimitTask(warningLevel);
                    break;
                case ORANGE:
                    //关闭不安全的任务
                    cancelUnsafeTask();
                    break;
                case RED:
                    //关闭所有可关闭的任务
                    cancelAll();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 取消超过最大绑定数据限制的任务
     *
     * @param currentLevel 当前的内存状态
     */
    private void cancelExceedMaxLimitTask(MemWarningLevel currentLevel) {
        long maxLimit = JoinConfig.getInstance().getMaxJoinDataLimit();
        MemWarningLevel triggerLevel = JoinConfig.getInstance().getMaxJoinDataTriggerLevel();
        //小于触发条件不执行
        if (maxLimit == -1 || currentLevel.getPriority() < triggerLevel.getPriority()) {
            return;
        }
        for (JoinTaskRuntime runtime : taskRuntimeMaps.values()) {
            // Finished tasks are left alone, since cancelling them has no effect on memory.
            if (runtime.isFinish()) {
                continue;
            }
            //到达绑定数据的最大上限就优先取消掉
            if (runtime.getTaskProgress().exceedMaxLimit(maxLimit)) {
                runtime.cancel(TaskCancelType.EXCEED_MAX_LIMIT);
            }
        }
    }


    private class FinishEvent extends EventRunnerAdapter {
        private JoinTaskRuntime joinTaskRuntime;

        public FinishEvent(JoinTaskRuntime joinTaskRuntime) {
            this.joinTaskRuntime = joinTaskRuntime;
        }

        @Override
        protected void runInternal() {
            // Captured before any change so the listener gets the state before and after this
            // finish.
            NodeStateType sourceState = nodeState.getState();
            LogUtil.info(JoinUtil.joinLogPrefix() + "task Event:" + TaskEvent.EventType.FINISHED + ",taskId:" + joinTaskRuntime.getTaskId() + ",nodeId:" + myWorkNodeId);
            // Removing first means later steal or cancel scans no longer see the task.
            taskRuntimeMaps.remove(joinTaskRuntime.getTaskId());
            //降低大任务执行中的个数
            if (joinTaskRuntime.getScale() == TaskScale.LARGE) {
                // Balances the increment done by ScaleChangedEvent when the task became LARGE.
                nodeState.descreamentLargeScale();
            }
            //通知任务执行完毕
            if (joinTaskRuntime.getRetryTimes() > 0) {
                TaskRetryExecutor.getInstance().retryFinish(joinTaskRuntime.getTaskId());
            }
            // Passes -1 for a cancelled task and 0 otherwise.
            globalTaskCounter.release(joinTaskRuntime.isCanceled() ? -1 : 0);
            nodeState.changeState(new TaskEvent(joinTaskRuntime, TaskEvent.EventType.FINISHED));
            stateChangLisener.onNodeStateChanged(new NodeStateChangeEvent(myWorkNodeId, sourceState, nodeState.getState()));
        }
    }

    /**
     * Unlike FinishEvent, this does not release the global counter or change node state; it drops
     * the task here and hands it to the retry executor with this node.
     */
    private class RetryEvent extends EventRunnerAdapter {
        private JoinTaskRuntime runtime;

        public RetryEvent(JoinTaskRuntime joinTaskRuntime) {
            this.runtime = joinTaskRuntime;
        }

        @Override
        protected void runInternal() {
            LogUtil.info(JoinUtil.joinLogPrefix() + "task Event:" + TaskEvent.EventType.RETRY + ",taskId:" + runtime.getTaskId() + ",nodeId:" + myWorkNodeId);
            taskRuntimeMaps.remove(runtime.getTaskId());
            //降低大任务执行中的个数
            if (runtime.getScale() == TaskScale.LARGE) {
                nodeState.descreamentLargeScale();
            }
            TaskRetryExecutor.getInstance().submitRetryTask(JoinWorkNode.this, runtime);
        }
    }

    private class ScaleChangedEvent extends EventRunnerAdapter {
        private JoinTaskRuntime runtime;

        public ScaleChangedEvent(JoinTaskRuntime joinTaskRuntime) {
            this.runtime = joinTaskRuntime;
        }

        @Override
        protected void runInternal() {
            // Only a change to LARGE is counted; decrements happen in FinishEvent and RetryEvent.
            TaskScale scale = runtime.getScale();
            if (scale == TaskScale.LARGE) {
                nodeState.increamentLargeScale();
            }
        }
    }

    private class SubmitEvent extends EventRunnerAdapter {
        private CountDownLatch latch = new CountDownLatch(1);
        /**
         * Stays true unless handleException runs. Its write comes before countDown, so a caller
         * returning from await sees it.
         */
        private boolean isSucceed = true;
        private JoinTaskRuntime runtime;

        public SubmitEvent(JoinTaskRuntime taskRuntime) {
            this.runtime = taskRuntime;
        }

        @Override
        protected void runInternal() {
            NodeStateType sourceState = nodeState.getState();
            LogUtil.info(JoinUtil.joinLogPrefix() + "task Event:" + TaskEvent.EventType.SUBMIT + ",taskId:" + runtime.getTaskId() + ",nodeId:" + myWorkNodeId);

            // Stored before the pool starts the task, so a later finish, retry or scale event for
            // it finds the entry here.
            taskRuntimeMaps.put(runtime.getTaskId(), runtime);
            //是初次执行才算做有效的执行个数,重试的不算进去
            if (runtime.getRetryTimes() == 0) {
                // A retried task already counted when first submitted, and RetryEvent made no
                // matching FINISHED change, so it is not counted again.
                nodeState.changeState(new TaskEvent(runtime, TaskEvent.EventType.SUBMIT));
            }
            forkJoinPool.submit(new JoinRootTask(runtime));

            stateChangLisener.onNodeStateChanged(new NodeStateChangeEvent(myWorkNodeId, sourceState, nodeState.getState()));
            // Counted down only after the listener call, so the caller unblocks once the submit
            // and its notification are both done.
            latch.countDown();
        }

        @Override
        public void handleException(Exception e) {
            isSucceed = false;
            latch.countDown();
        }

        /**
         * Three outcomes: handled within 15 seconds returns isSucceed; not yet started after 15
         * seconds is marked timed out and returns false; already running waits for it to end.
         */
        public boolean getSubmitResult() throws InterruptedException {
            if (latch.await(15, TimeUnit.SECONDS)) { //可能提交任务会执行的比较慢,设置15秒的超时时间
                return isSucceed;
            }
            // Succeeds only if the event thread has not begun this event, and runEvent will then
            // skip it.
            if (this.setTimeout()) {
                return false;
            }
            latch.await();//事件已开始执行,等待其执行完成
            return isSucceed;
        }
    }

    private class LongRunningCheckEvent extends EventRunnerAdapter {
        @Override
        protected void runInternal() {
            // Each newly found long-running task is reported to the node state once; tasks it
            // already flags are skipped by selectLongRunningTask.
            List<JoinTaskRuntime> longRunningTaskRuntimes = selectLongRunningTask();
            for (JoinTaskRuntime runtime : longRunningTaskRuntimes) {
                nodeState.changeState(new TaskEvent(runtime, TaskEvent.EventType.LONGTIME_RUNNING));
            }
        }
    }

    private class StealWaitingTaskEvent extends EventRunnerAdapter {
        private CountDownLatch latch = new CountDownLatch(1);
        private JoinTaskRuntime result;

        @Override
        protected void runInternal() {
            String removedTaskId = null;
            long currentTime = System.currentTimeMillis();
            for (JoinTaskRuntime runtime : taskRuntimeMaps.values()) {
                //最多被窃取3次,且两次窃取间隔至少60秒
                if (runtime.isWaiting() && runtime.getStolenCount() < 3) {
                    long preStolenTime = runtime.getPreStolenTime();
                    long duration = currentTime - preStolenTime;
                    // The runtime must also accept being moved. The first eligible one in HashMap
                    // iteration order is taken, which has no defined order.
                    if ((preStolenTime <= 0 || duration >= 60000L) && runtime.trySetNotRunInThisWorkNode()) {
                        removedTaskId = runtime.getTaskId();
                        break;
                    }
                }
            }
            if (removedTaskId != null) {
                result = taskRuntimeMaps.remove(removedTaskId);
            }
            if (null != result) {
                NodeStateType sourceState = nodeState.getState();
                // The STOLEN change lets the node state account for the task leaving before the
                // listener is told.
                nodeState.changeState(new TaskEvent(result, TaskEvent.EventType.STOLEN));
                stateChangLisener.onNodeStateChanged(new NodeStateChangeEvent(myWorkNodeId, sourceState, nodeState.getState()));
            }
            latch.countDown();
        }

        public JoinTaskRuntime getResult() throws InterruptedException {
            // Same timeout pattern as getSubmitResult but with 30 seconds; a timed-out steal that
            // never started returns null and the event is skipped.
            boolean succeed = latch.await(30000, TimeUnit.MILLISECONDS);
            if (succeed) {
                return result;
            }
            if (this.setTimeout()) {
                return null;
            }
            latch.await();//事件已开始执行,等待其执行完成
            return result;
        }

        @Override
        public void handleException(Exception e) {
            // Only releases the caller; result keeps whatever value was set before the failure.
            latch.countDown();
        }
    }

    /**
     * 取消掉数运行时数据在判断为不安全的情况下
     */
    private void cancelUnsafeTask() {
        // For example, with small threshold 1000, a task advising 800 rows whose progress is safe
        // is kept. One advising 5000 rows is cancelled as EXCEED_MAX_LIMIT if over the max, else
        // as RETRY unless survivalNotCancel is true.
        long safeLimit = JoinConfig.getInstance().getSafeJoinDataLimit();
        long smallTaskLimit = JoinConfig.getInstance().getSmallJoinThreadShold();
        long maxLimit = JoinConfig.getInstance().getMaxJoinDataLimit();

        for (JoinTaskRuntime runtime : taskRuntimeMaps.values()) {
            //已完成的略过
            if (runtime.isFinish()) continue;
            //小任务且数据安全的就不管
            if (runtime.getTotalAdviseRow() <= smallTaskLimit && runtime.getTaskProgress().isSafe(safeLimit)) continue;
            //到达绑定数据的最大上限就优先取消掉
            if (runtime.getTaskProgress().exceedMaxLimit(maxLimit)) {
                runtime.cancel(TaskCancelType.EXCEED_MAX_LIMIT);
            } else {
                //已经存在取消和重试的任务就不在管了
                if (runtime.survivalNotCancel()) continue;
                //否则就标记为取消重试类型
                runtime.cancel(TaskCancelType.RETRY);
            }
        }
    }

    /**
     * 取消所有可取消的关联任务
     */
    private void cancelAll() {
        // Same rules as cancelUnsafeTask without the exemption for small safe tasks, so under RED
        // every unfinished task is cancelled unless survivalNotCancel is true.
        long maxLimit = JoinConfig.getInstance().getMaxJoinDataLimit();
        for (JoinTaskRuntime runtime : taskRuntimeMaps.values()) {
            if (runtime.isFinish()) continue;
            //到达绑定数据的最大上限就优先取消掉
            if (runtime.getTaskProgress().exceedMaxLimit(maxLimit)) {
                runtime.cancel(TaskCancelType.EXCEED_MAX_LIMIT);
            } else {
                //已经存在取消和重试的任务就不在管了
                if (runtime.survivalNotCancel()) continue;
                //否则就标记为取消重试类型
                runtime.cancel(TaskCancelType.RETRY);
            }
        }
    }

    public MemoryObserver newMemObserver() {
        // Each call makes a new observer, and all of them report this node's id.
        return new HeapMemObserver();
    }

    private class HeapMemObserver implements MemoryObserver {

        @Override
        public void notifyMemoryWarning(MemWarningLevel warningLevel, double currentOldSpaceRatio) {
            // The memory notification thread only enqueues; the level chooses the cancel path
            // later on the event thread.
            if (!eventQueues.offer(new CancelTaskEvent(warningLevel))) {
                LogUtil.warn("task join the queue failed");
            }
        }

        @Override
        public MemWarningLevel lowestLevel() {
            // BLUE is the lowest level this observer reports.
            return MemWarningLevel.BLUE;
        }

        @Override
        public int getPriority() {
            return 10;
        }

        @Override
        public String getObserverId() {
            return myWorkNodeId;
        }
    }
}
