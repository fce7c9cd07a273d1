/*
 * Monitor-guarded holder that a join task fills with its result and its first recorded exception
 * while other threads wait on it. setResult marks completion and wakes all waiters. get reports a
 * recorded exception as ExecutionException even when a result was also set. Recording an exception
 * alone does not finish the task, so waiters keep blocking until setResult runs or the timeout
 * passes.
 */
package com.dornemex.abi.datasource.join.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * JOIN任务的执行结果：结果值与执行中记录的第一个异常。设置结果即视为任务完成，等待者被唤醒。
 */
public class JoinResult {

    /** 任务结果。 **/
    private Object result;
    /** 执行过程中记录的异常，只保留第一个。 **/
    private Throwable cause;
    /** 任务是否已经完成。 **/
    private boolean finished = false;

    /**
     * 设置结果并标记任务完成。
     */
    public synchronized void setResult(Object result) {
        this.result = result;
        this.finished = true;
        notifyAll();
    }

    /**
     * 记录异常，为null时不处理；已有异常时保留先前的异常。
     */
    public synchronized void setException(Throwable e) {
        if (null != e && null == this.cause) {
            this.cause = e;
        }
    }

    /**
     * 重试前清除异常。
     */
    public synchronized void clearExceptionForRetry() {
        this.cause = null;
    }

    public synchronized Throwable getCause() {
        return cause;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    /**
     * 等待任务完成；任务有异常时抛出ExecutionException。
     */
    public synchronized Object get() throws InterruptedException, ExecutionException {
        // The loop re-checks the flag, so a spurious wakeup never returns before the task is
        // finished.
        while (!finished) {
            wait();
        }
        return report();
    }

    /**
     * 在给定时间内等待任务完成，超时抛出TimeoutException。
     */
    public synchronized Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        // The deadline is fixed once, so each wakeup waits only for the time left. Example: with a
        // 5 s timeout, a wakeup after 2 s waits 3 s more. A timeout of zero or less throws at once
        // if the task is unfinished.
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (!finished) {
            long waitTime = deadline - System.currentTimeMillis();
            if (waitTime <= 0) {
                throw new TimeoutException("join task not finished in " + unit.toMillis(timeout) + "ms");
            }
            wait(waitTime);
        }
        return report();
    }

    private Object report() throws ExecutionException {
        if (null != cause) {
            throw new ExecutionException(cause);
        }
        return result;
    }
}
