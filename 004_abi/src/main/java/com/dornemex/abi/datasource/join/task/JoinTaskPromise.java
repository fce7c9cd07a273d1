/*
 * Lets a caller wait for a join task that may not have been submitted yet. setRuntime stores the
 * runtime and its JoinResult under a lock and signals the condition; get blocks until that
 * happens, then delegates to the result. The timed get splits its budget: time spent waiting for
 * submission is subtracted from the time allowed for the result. Running out before submission
 * sets a flag and throws TimeoutException. stop cancels the runtime as a timeout when one is set
 * and does nothing otherwise.
 */
package com.dornemex.abi.datasource.join.task;

import com.dornemex.abi.datasource.join.taskadvise.TaskCancelType;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class JoinTaskPromise {
    private JoinTaskRuntime runtime;

    private ReentrantLock runtimeLock = new ReentrantLock();
    private Condition cond = runtimeLock.newCondition();
    private JoinTaskRequest taskRequest;
    /**
     * Volatile so isFinished can read it without the lock; a non-null value means the task was
     * submitted.
     */
    private volatile JoinResult joinResult;
    private volatile boolean isTimeoutBeforeSubmit = false;

    public JoinTaskPromise(JoinTaskRequest taskRequest) {
        this.taskRequest = taskRequest;

    }

    public JoinTaskRequest getTaskRequest() {
        return taskRequest;
    }

    public void setRuntime(JoinTaskRuntime runtime) {
        runtimeLock.lock();
        try {
            this.runtime = runtime;
            joinResult = runtime.getJoinResult();
            cond.signal();
        } finally {
            runtimeLock.unlock();
        }
    }

    public Object get() throws InterruptedException, ExecutionException {
        runtimeLock.lock();
        try {
            while (null == joinResult) {
                cond.await();
            }
        } finally {
            runtimeLock.unlock();
        }
        return joinResult.get();
    }

    /**
     * @return 可能返回Throwable类型的值
     */
    public Object get(long timeout, TimeUnit unit) throws InterruptedException,
            TimeoutException, ExecutionException {
        long submitDurationTime = awaitSubmit(timeout, unit);
        // For example, a 10 s timeout with 3 s spent before submission leaves 7000 ms for the
        // result.
        long reservedTimeout = unit.toMillis(timeout) - submitDurationTime;
        return joinResult.get(reservedTimeout, TimeUnit.MILLISECONDS);
    }

    public boolean isFinished() {
        if(null == joinResult)
            return false;
        else
            return joinResult.isFinished();
    }


    /**
     * Each wait uses the full timeout again, so it is the measured elapsed time that gets
     * subtracted. The result is 0 when the result was already present on entry.
     */
    private long awaitSubmit(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        long submitDurationTime = 0;
        runtimeLock.lock();
        try {
            long begin = System.currentTimeMillis();
            while (null == joinResult) {
               boolean submitted = cond.await(timeout, unit);
               if(!submitted){
                   // 到达超时时间后，还没有提交任务到线程池执行
                   isTimeoutBeforeSubmit = true;
                   throw new TimeoutException("");
               }
               submitDurationTime = System.currentTimeMillis() - begin;
            }
        } finally {
            runtimeLock.unlock();
        }
        return submitDurationTime;
    }

    public boolean isTimeoutBeforeSubmit() {
        return isTimeoutBeforeSubmit;
    }

    public void stop() {
        runtimeLock.lock();
        try {
            //任务已提交时按超时取消
            if (null != runtime) {
                runtime.cancel(TaskCancelType.TIMEOUT);
            }
        } finally {
            runtimeLock.unlock();
        }
    }

    public JoinTaskRuntime getJoinTaskRuntime() {
        return runtime;
    }
}
