/*
 * Queues join tasks that must be rerun after memory trouble and releases them in small,
 * size-ordered batches once memory warnings persist. submitRetryTask puts a task in a waiting list
 * and, once per retry cycle, registers a memory observer. After its first two warnings, each
 * qualifying warning moves the lightest waiting tasks into a blocking queue that one worker thread
 * drains, resubmitting each task to its work node. The lists, the retrying set and the cycle flags
 * are all changed under one lock. retryFinish must be called as each retried task ends; when
 * nothing waits or runs, the observer is removed and the cycle state is reset.
 */
package com.dornemex.abi.datasource.join.worknodes;

import com.dornemex.abi.common.memory.MemRuntimeMonitor;
import com.dornemex.abi.common.memory.MemWarningLevel;
import com.dornemex.abi.common.memory.MemoryObserver;
import com.dornemex.abi.datasource.join.config.JoinConfig;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.join.task.TaskTimeoutListener;
import com.dornemex.abi.datasource.join.util.JoinUtil;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 维护内存严重不足时的重试，防止OOM
 */
public class TaskRetryExecutor {

    /**
     * Eagerly built singleton; its constructor starts the retry worker thread, so that thread
     * exists as soon as the class is initialized.
     */
    private static final TaskRetryExecutor instance = new TaskRetryExecutor();

    // 提交过来的需要重试的任务
    private List<RetryTask> submitList = new ArrayList<RetryTask>();

    // 等待重试的任务
    private LinkedBlockingQueue<RetryTask> pendingList = new LinkedBlockingQueue<RetryTask>();

    /**
     * Highest retry count seen among tasks submitted in the current cycle; getMaxParalise uses it
     * to pick the batch size, and retryFinish resets it to 1 when the cycle ends.
     */
    private volatile int globalRetryTimes = 1;

    /**
     * Ids of tasks handed to the worker and not yet reported finished; tasks sitting in
     * pendingList are counted here, not in submitList.
     */
    private Set<String> retryingTaskIds = new HashSet<String>();

    private Object lock = new Object();

    /**
     * Ensures one observer is registered per cycle; retryFinish clears it, so the next submission
     * registers a fresh observer with new wait and batch state.
     */
    private volatile boolean isObserverRegisterd = false;

    /**
     * A single thread, so retried tasks are resubmitted one at a time in queue order.
     */
    private ExecutorService retryExecutor = Executors.newSingleThreadExecutor(
            new ThreadPoolManage.NamedThreadFactory("ABI-Join-Task-Retry-Thread"));

    /**
     * A positive configured value fixes the batch size; otherwise the size is derived from the
     * waiting count and the retry level.
     */
    private int maxRetryParalise = JoinConfig.getInstance().getMaxRetryParallise();

    /**
     * A warning only triggers a batch when its priority value does not exceed this level's; null
     * lets every warning past the wait count trigger one.
     */
    private MemWarningLevel retryTriggerLevel = JoinConfig.getInstance().getRetryTriggerLevel();

    private TaskRetryExecutor() {
        retryExecutor.submit(new RetryWorker());
    }

    public static TaskRetryExecutor getInstance() {
        return instance;
    }

    public void submitRetryTask(JoinWorkNode workNode, JoinTaskRuntime runtime) {
        synchronized (lock) {
            globalRetryTimes = globalRetryTimes < runtime.getRetryTimes() ? runtime.getRetryTimes() : globalRetryTimes;
            // A task that fails again during its retry leaves the retrying set here, so it is
            // counted once, as waiting.
            retryingTaskIds.remove(runtime.getTaskId());
            submitList.add(new RetryTask(workNode, runtime));
            if (!isObserverRegisterd) {
                isObserverRegisterd = true;
                MemRuntimeMonitor.getInstance()
                        .registerIfAbsent(new MemObserverImpl());
            }
        }
    }

    /**
     * 注册监听器在任务运行出现异常情况时做相应处理
     */
    public TaskTimeoutListener timeoutListener() {
        return new TimeoutListenerImpl();
    }

    /**
     * 当一个重试的任务执行完成时，调用此方法
     */
    public void retryFinish(String taskId) {
        synchronized (lock) {
            retryingTaskIds.remove(taskId);
            // Emptying both sets ends the cycle: the observer is removed under the same id that
            // MemObserverImpl reports, and the retry level and registration flag return to their
            // starting values.
            if (submitList.size() == 0 && retryingTaskIds.size() == 0) {
                MemRuntimeMonitor.getInstance()
                        .unRegister(TaskRetryExecutor.class.getName());

                globalRetryTimes = 1;
                isObserverRegisterd = false;
            }
        }
    }

    /**
     * 判断是否有重试的任务还没完成
     */
    public boolean hasRetryTask() {
        synchronized (lock) {
            return submitList.size() > 0 || retryingTaskIds.size() > 0;
        }
    }

    /**
     * 等待重试与正在重试的任务总数
     */
    public int getTotalRetryTaskSize() {
        synchronized (lock) {
            return submitList.size() + retryingTaskIds.size();
        }
    }

    /**
     * Wraps a task for sorting; with compareTo, Collections.sort puts the smallest estimated load
     * first.
     */
    private static class RetryTask implements Comparable<RetryTask> {

        private JoinWorkNode workNode;

        private JoinTaskRuntime runtime;

        public RetryTask(JoinWorkNode workNode, JoinTaskRuntime runtime) {
            this.workNode = workNode;
            this.runtime = runtime;
        }

        @Override
        public int compareTo(RetryTask o) {
            AbstractDataSetModel thisModel = runtime.getTaskRequest().getDataSetModel();
            AbstractDataSetModel targetModel = o.runtime.getTaskRequest().getDataSetModel();
            int thisModelFieldSize = thisModel.getMetaInfo().getSize();
            int targetModelFieldSize = targetModel.getMetaInfo().getSize();
            // When both tasks know their advised row count, load is field count times rows, e.g.
            // 10 fields by 1000 rows (10000) sorts before 4 fields by 5000 rows (20000); otherwise
            // only field counts are compared.
            if (runtime.getTotalAdviseRow() > 0 && o.runtime.getTotalAdviseRow() > 0) {
                return Long.compare(thisModelFieldSize * runtime.getTotalAdviseRow(), targetModelFieldSize * o.runtime.getTotalAdviseRow());
            }
            return Integer.compare(thisModelFieldSize, targetModelFieldSize);
        }
    }

    /**
     * Removes a task that times out while still waiting and lets its work node force-finish it;
     * tasks already handed to the worker are left alone.
     */
    private class TimeoutListenerImpl implements TaskTimeoutListener {

        @Override
        public void timeout(String joinTaskId, JoinTaskRuntime taskRuntime) {
            synchronized (lock) {
                if (retryingTaskIds.contains(taskRuntime.getTaskId())) {
                    return;
                }
                Iterator<RetryTask> it = submitList.iterator();
                while (it.hasNext()) {
                    RetryTask rt = it.next();
                    if (rt.runtime.getTaskId().equals(taskRuntime.getTaskId())) {
                        it.remove();
                        rt.workNode.forceFinishRetryTaskOnTimeout(taskRuntime);
                        break;
                    }
                }
            }
        }
    }

    private class RetryWorker implements Runnable {

        private boolean running = true;

        @Override
        public void run() {
            try {
                while (running) {
                    // Blocks until prepareToRetry queues a task.
                    RetryTask retryTask = pendingList.take();
                    doRetry(retryTask);
                }
            } catch (InterruptedException e) {
                LogUtil.error(JoinUtil.joinLogPrefix() + " retry thread interrupt", e);
            }
        }

        public void stop() {
            running = false;
        }

        private void doRetry(RetryTask retryTask) {
            JoinWorkNode workNode = retryTask.workNode;
            JoinTaskRuntime taskRuntime = retryTask.runtime;
            LogUtil.info(JoinUtil.joinLogPrefix() + "retry join task:" + taskRuntime.getTaskId());
            try {
                workNode.submitJoin(taskRuntime);
            } catch (Exception e) {
                LogUtil.error(JoinUtil.joinLogPrefix() + " retry task error:" + taskRuntime.getTaskId(), e);
                // On any exception the error is logged and the runtime is ended with null rather
                // than requeued.
                taskRuntime.end(null);
            }
        }
    }

    /**
     * 准备开始进行重试的任务
     *
     * @param retryTaskSize 一共准备重试的任务数量
     */
    private void prepareToRetry(int retryTaskSize) {
        synchronized (lock) {
            // When the retrying count reaches the target, nothing moves. Otherwise only enough
            // tasks are moved to bring the retrying count up to retryTaskSize.
            if (retryingTaskIds.size() >= retryTaskSize) {
                return;
            }

            // Lightest estimated load first, so smaller tasks retry before heavier ones.
            Collections.sort(submitList);

            // E.g. a target of 4 with 1 already retrying moves up to 3 tasks.
            int moveSize = retryTaskSize - retryingTaskIds.size();
            for (int i = 0; i < moveSize; i++) {
                if (submitList.size() > 0) {
                    RetryTask task = submitList.remove(0);
                    // Each pass removes the head task even when resetBeforeRetry returns false;
                    // such a task is dropped rather than queued, and it still uses up one of the
                    // moveSize slots.
                    if(task.runtime.resetBeforeRetry()) {
                        retryingTaskIds.add(task.runtime.getTaskId());
                        pendingList.add(task);
                    }

                }
            }
        }
    }

    private int getCurrentSubmitRetryTaskSize() {
        synchronized (lock) {
            return submitList.size();
        }
    }

    private class MemObserverImpl implements MemoryObserver {

        /**
         * Counts skipped warnings and is never reset, so only the first two warnings this observer
         * receives are ignored.
         */
        private long waitTimes = 0;

        //发现内存告警后先等待两次通知，如果此时内存负荷没有得到缓解，再开始重试
        private static final int MAX_WAIT_TIME = 2;

        private int initialParalise = -1;

        @Override
        public void notifyMemoryWarning(MemWarningLevel warningLevel, double currentOldSpaceRatio) {
            if (waitTimes < MAX_WAIT_TIME) {
                waitTimes++;
                return;
            }

            if (null == retryTriggerLevel || warningLevel.getPriority() <= retryTriggerLevel.getPriority()) {
                // The batch size is recomputed on every qualifying warning, but prepareToRetry
                // only tops the retrying count up to it.
                int paraliseSize = getMaxParalise();
                prepareToRetry(paraliseSize);
            }
        }

        private int getMaxParalise() {
            if (maxRetryParalise > 0) {
                return maxRetryParalise;
            }

            // First level: half the waiting count, taken once and reused, e.g. 9 waiting gives 4.
            // Second level halves that again, 4 to 2; if initialParalise was never set, half of -1
            // is 0, so 1 is used. Beyond that, one task at a time.
            if (globalRetryTimes == 1) {
                if (initialParalise == -1) {
                    int totalRetrySize = getCurrentSubmitRetryTaskSize();
                    initialParalise = getHalfSize(totalRetrySize);
                }
                return initialParalise;
            } else if (globalRetryTimes == 2) {
                return getHalfSize(initialParalise);
            } else {
                return 1;
            }
        }

        /**
         * Integer half with a floor of 1, so a count of 0 or 1 still gives a batch of 1.
         */
        private int getHalfSize(int totalRetrySize) {
            int half = totalRetrySize / 2;
            return half == 0 ? 1 : half;
        }


        public MemWarningLevel lowestLevel() {
            return MemWarningLevel.NORMAL;
        }

        public int getPriority() {
            return 0;
        }

        /**
         * The same id that retryFinish passes to unRegister.
         */
        public String getObserverId() {
            return TaskRetryExecutor.class.getName();
        }
    }
}
