/*
 * Owns a single static two-thread scheduled pool created at class load. schedule runs a
 * DelayedRunnable once after its own delay, and scheduleAtFixRate runs a task periodically. Both
 * wrap the task in guarded, so failures are logged rather than propagated.
 */
package com.dornemex.abi.common.thread;

import com.dornemex.abi.util.LogUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server's shared timer: runs delayed tasks and periodic checks on a few daemon threads. A
 * task that fails is logged; a periodic task keeps its schedule.
 */
public class GlobalScheduledExecutor {

    private static final int THREADS = 2;

    private static final ScheduledExecutorService EXECUTOR;

    static {
        AtomicInteger count = new AtomicInteger();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(THREADS, r -> {
            Thread t = new Thread(r, "abi-global-scheduler-" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive at shutdown, even when tasks remain queued.
            t.setDaemon(true);
            return t;
        });
        // Cancelled tasks leave the work queue at once instead of waiting there until their delay
        // ends.
        executor.setRemoveOnCancelPolicy(true);
        EXECUTOR = executor;
    }

    private GlobalScheduledExecutor() {
    }

    /**
     * Runs the task once, getDelayTime() milliseconds from now.
     */
    public static ScheduledFuture<?> schedule(DelayedRunnable task) {
        // A negative delay is clamped to 0, so the task runs as soon as a thread is free.
        return EXECUTOR.schedule(guarded(task), Math.max(0, task.getDelayTime()), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task after the initial delay and then every period.
     */
    public static ScheduledFuture<?> scheduleAtFixRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return EXECUTOR.scheduleAtFixedRate(guarded(task), initialDelay, period, unit);
    }

    /**
     * For a fixed-rate task, an exception escaping run would suppress every later run. Catching
     * Throwable here keeps the schedule going and only logs the failure with the task's class
     * name.
     */
    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LogUtil.error("scheduled task " + task.getClass().getName() + " failed", t);
            }
        };
    }
}
