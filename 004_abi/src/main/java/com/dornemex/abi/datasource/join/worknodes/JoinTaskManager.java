/*
 * Keeps one shared manager that decides, for each join task, whether to submit it to the work node
 * group now, queue it as blocked, or retry it after a delay, based on the advisors' combined
 * answer. A caller gets a promise back at once, and the promise receives a runtime only when
 * submission succeeds. When the work node group releases a task, a listener schedules one blocked
 * task to be taken off the queue and advised again. Delayed tasks come back the same way after
 * five seconds. All of this rescheduling runs on a single scheduler thread. Tasks that time out
 * before submission are recorded and dropped.
 */
package com.dornemex.abi.datasource.join.worknodes;

import com.dornemex.abi.common.memory.MemRuntimeMonitor;
import com.dornemex.abi.datasource.exception.JoinRejectedExecutionException;
import com.dornemex.abi.datasource.join.task.JoinTaskMonitorRecorder;
import com.dornemex.abi.datasource.join.task.JoinTaskPromise;
import com.dornemex.abi.datasource.join.task.JoinTaskRequest;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.join.taskadvise.MemoryAdvisor;
import com.dornemex.abi.datasource.join.taskadvise.TaskAdvisable;
import com.dornemex.abi.datasource.join.taskadvise.TaskAdvise;
import com.dornemex.abi.datasource.join.taskadvise.WorkNodeStateAdvisor;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** 
 * Description - 任务管理类.
 */
public class JoinTaskManager {

    /**
     * Built eagerly, so its listeners are registered as soon as the class loads.
     */
    private static JoinTaskManager instance = new JoinTaskManager();

    /** 任务运行情况分析统计组件 */
    private List<TaskAdvisable> taskAdvisables = new ArrayList<>();

    /** 延迟task调度器 */
    private ScheduledExecutorService schedulor = Executors
            .newSingleThreadScheduledExecutor(
                    new ThreadPoolManage.NamedThreadFactory("ABI-Join-Task-Schedule-Thread"));

    /** 阻塞的task */
    private LinkedList<JoinTaskPromise> blockedTasks = new LinkedList<>();

    /** 延迟多长时间后尝试重新提交 */
    private static final int DELAY_SUBMIT_TIME = 5;

    /** work节点wrapper */
    private JoinWorkNodeGroup workNodeGroup = new JoinWorkNodeGroup();

    private JoinTaskMonitorRecorder taskMonitorDataRecorder = new JoinTaskMonitorRecorder();

    /**
     * The order of the advisors matters: selectAdvise stops at the first one that answers BLOCK or
     * DELAY, so the memory advisor is asked first.
     */
    private JoinTaskManager() {
        taskAdvisables.add(new MemoryAdvisor());
        taskAdvisables.add(new WorkNodeStateAdvisor());

        workNodeGroup.regTaskReleaseListener(new TaskReleaseListenerImpl());
        workNodeGroup.regTaskReleaseListener(taskMonitorDataRecorder);

        // The recorder also gets memory scan events, so it sees both task releases and memory
        // state.
        MemRuntimeMonitor.getInstance().unSafeAddScanListener(
                taskMonitorDataRecorder);
    }

    public static JoinTaskManager getInstance() {
        return instance;
    }

    /**
     * Every call is counted as a submission, whatever the advice later turns out to be.
     */
    public JoinTaskPromise addJoinTask(JoinTaskRequest taskRequest) {
        taskMonitorDataRecorder.incrementTotalSubmitCount();
        JoinTaskPromise joinTaskPromise = new JoinTaskPromise(taskRequest);
        processByAdvise(joinTaskPromise);
        return joinTaskPromise;
    }

    public JoinTaskMonitorRecorder getTaskMonitorDataRecorder() {
        return taskMonitorDataRecorder;
    }

    /**
     * Synchronized so that each decision and the action it leads to happen for one task at a time,
     * whether the call comes from a caller thread or from the scheduler thread.
     */
    private synchronized void processByAdvise(JoinTaskPromise taskPromise) {
        TaskAdvise advise = selectAdvise();

        switch (advise) {
        case BLOCK:
            doBlock(taskPromise);
            break;

        case DELAY:
            doDelay(taskPromise);
            break;

        case SUBMIT:
            doSubmit(taskPromise);
            break;

        default:
            break;
        }
    }

    private void doBlock(JoinTaskPromise taskPromise) {
        LogUtil.info(JoinUtil.joinLogPrefix() + "join task is blocked."
                + "taskId:" + taskPromise.getTaskRequest().getTaskId());
        // The queue has its own lock because takeOneBlockedTask reads it on the scheduler thread.
        synchronized (blockedTasks) {
            blockedTasks.add(taskPromise);
            taskMonitorDataRecorder.incrementBlockedTask();
        }
    }

    private void doDelay(JoinTaskPromise taskPromise) {
        JoinTaskRequest taskConfig = taskPromise.getTaskRequest();
        // Each delay adds to the request's delay count, so a task that is delayed several times
        // shows a growing delayCount in the log.
        taskConfig.increaseDelay();
        String entityNames = taskConfig.getDataSetModel().getEntityNames()
                .toString();
        LogUtil.info(JoinUtil.joinLogPrefix() + "join task is delayed,"
                + "entityNames:" + entityNames + " ,delayCount="
                + taskConfig.getDelayCount());
        taskMonitorDataRecorder.incrementDelayedTask();
        // After the delay, DelayTaskRunner calls processByAdvise again, so the task may be
        // submitted, blocked, or delayed once more.
        schedulor.schedule(new DelayTaskRunner(taskPromise), DELAY_SUBMIT_TIME,
                TimeUnit.SECONDS);
    }

    private void doSubmit(JoinTaskPromise taskPromise) {
        try {
            JoinTaskRuntime runtime = workNodeGroup
                    .submitTask(taskPromise.getTaskRequest());
            taskPromise.setRuntime(runtime);
        } catch (JoinRejectedExecutionException e) {
            doBlock(taskPromise);
        }
    }

    /**
     * Gets the same advice that processByAdvise would act on, but queues and schedules nothing.
     */
    public boolean isCanSubmitImmediate() {
        TaskAdvise taskAdvise = selectAdvise();
        return taskAdvise == TaskAdvise.SUBMIT;
    }

    /**
     * Asks the advisors in order and stops at the first BLOCK or DELAY. Otherwise the last
     * advisor's answer is returned, and an empty list gives SUBMIT. Example: if memory answers
     * SUBMIT and work node state answers BLOCK, the result is BLOCK.
     */
    private TaskAdvise selectAdvise() {
        TaskAdvise advise = TaskAdvise.SUBMIT;
        for (TaskAdvisable taskAdvisor : taskAdvisables) {
            advise = taskAdvisor.getAdvise();
            if (advise == TaskAdvise.SUBMIT) {
                continue;
            }

            if (advise == TaskAdvise.BLOCK || advise == TaskAdvise.DELAY) {
                break;
            }
        }
        return advise;
    }

    public boolean isWorkNodesBusy() {
        return workNodeGroup.isFullLoad();
    }

    private class DelayTaskRunner implements Runnable {

        private JoinTaskPromise taskPromise;

        public DelayTaskRunner(JoinTaskPromise taskPromise) {
            super();
            this.taskPromise = taskPromise;
        }

        @Override
        public void run() {
            // The delayed count goes down before the timeout check, so it drops whether the task
            // expires or is processed again.
            taskMonitorDataRecorder.decrementDelayedTask();
            if (taskPromise.isTimeoutBeforeSubmit()) {
                taskMonitorDataRecorder.timeout(
                        taskPromise.getTaskRequest().getTaskId(), null);
                return;
            }

            processByAdvise(taskPromise);
        }
    }

    private class TaskReleaseListenerImpl implements TaskReleaseListener {

        @Override
        public void taskReleased(int state) {
            // A zero delay moves the work off the releasing thread onto the scheduler thread. Each
            // release wakes at most one blocked task.
            JoinTaskManager.this.schedulor.schedule(new BlockTaskInvoker(), 0,
                    TimeUnit.MILLISECONDS);
        }

    }

    private class BlockTaskInvoker implements Runnable {
        @Override
        public void run() {
            JoinTaskPromise taskPromise = takeOneBlockedTask();
            if (null != taskPromise) {
                taskMonitorDataRecorder.decrementBlockedTask();
                LogUtil.info(JoinUtil.joinLogPrefix()
                        + "invoke block task, taskID:"
                        + taskPromise.getTaskRequest().getTaskId());
                // If this task is blocked again, doBlock appends it to the tail of the queue, so
                // it loses its old place.
                processByAdvise(taskPromise);
            }
        }
    }

    private JoinTaskPromise takeOneBlockedTask() {
        synchronized (blockedTasks) {
            // Takes tasks from the head of the queue, oldest first, and records and discards each
            // one that has timed out. It returns the first task still alive, or null when the
            // queue empties.
            while (blockedTasks.size() > 0) {
                JoinTaskPromise taskPromise = blockedTasks.removeFirst();
                if (!taskPromise.isTimeoutBeforeSubmit()) {
                    return taskPromise;
                }
                taskMonitorDataRecorder.timeout(
                        taskPromise.getTaskRequest().getTaskId(), null);
            }
            return null;
        }
    }

    /**
     * The running total comes from the work node group, not from this manager's recorder.
     */
    public int getTotalRunningTask() {
        return this.workNodeGroup.getCurrentTotalTask();
    }

}
