/*
 * Keeps one fixed-size thread pool per named pool, created on first use, plus a single scheduler
 * thread for periodic tasks. Tasks may be submitted plainly, or wrapped so that they run under the
 * submitter's UserContext and optionally report to a callback. Each pool has as many threads as
 * its size and a bounded queue. Once both are full, further submissions are rejected at once
 * instead of blocking the caller. All threads are daemons, so they never keep the JVM alive.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.thread.ListenableFutureCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 服务内的具名线程池。池满（线程与队列都占满）时提交抛 RejectedExecutionException。
 * 带上下文的提交会在池线程上设好提交方的 UserContext，任务结束后还原。
 */
public class ThreadPoolManage {

    private static final int CPU = Runtime.getRuntime().availableProcessors();

    /**
     * 线程池名称；池中线程名以 poolName 开头
     */
    public enum ABIThreadPoolName {
        /**
         * Sizes scale with the processor count. On 2 processors, this pool gets 4 threads and 1000
         * queue slots, the long-time pool gets 8 threads and the vectorize pool 2.
         */
        ABI_RUN_IN_BACKGROUND_HANDLER("ABI-Run-In-Background-Handler", Math.max(4, CPU), 1000),
        /**
         * This pool's queue is only twice its thread count: on 2 processors it has 4 threads and 8
         * queue slots, so a 13th task in flight is rejected.
         */
        ABI_IO_WORKER_TASK_HANDLER("ABI-IO-Worker-Task-Handler", Math.max(4, CPU), Math.max(4, CPU) * 2),
        ABI_SHORT_TIME_TASK_HANDLER("ABI-Short-Time-Task-Handler", Math.max(4, CPU), 1000),
        ABI_LONG_TIME_TASK_HANDLER("ABI-Long-Time-Task-Handler", Math.max(8, CPU * 2), 1000),
        ABI_DATA_PROFILE_TASK_HANDLER("ABI-Data-Profile-Task-Handler", Math.max(4, CPU), 1000),
        ABI_AI_VECTORIZE_TASK_HANDLER("ABI-AI-Vectorize-Task-Handler", Math.max(2, CPU / 2), 1000);

        private final String poolName;
        private final int poolSize;
        private final int queueCapacity;

        ABIThreadPoolName(String poolName, int poolSize, int queueCapacity) {
            this.poolName = poolName;
            this.poolSize = poolSize;
            this.queueCapacity = queueCapacity;
        }

        public String getPoolName() {
            return poolName;
        }
    }

    /**
     * 线程名为“前缀-序号”的守护线程工厂
     */
    public static class NamedThreadFactory implements ThreadFactory {

        private final String prefix;
        private final AtomicInteger index = new AtomicInteger();

        public NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Numbers start at 1 and only grow, giving names such as ABI-IO-Worker-Task-Handler-1.
            Thread thread = new Thread(r, prefix + "-" + index.incrementAndGet());
            // Daemon threads do not hold up JVM exit; they stop along with it.
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Guarded by the lock of getPool; a pool is never removed once created.
     */
    private static final Map<ABIThreadPoolName, ThreadPoolExecutor> POOLS = new HashMap<ABIThreadPoolName, ThreadPoolExecutor>();

    private static final ScheduledExecutorService SCHEDULER = Executors
            .newSingleThreadScheduledExecutor(new NamedThreadFactory("ABI-Schedule-Task-Handler"));

    private ThreadPoolManage() {
    }

    private static synchronized ThreadPoolExecutor getPool(ABIThreadPoolName name) {
        ThreadPoolExecutor pool = POOLS.get(name);
        if (pool == null) {
            // Core and maximum size are equal, so extra tasks wait in the queue instead of adding
            // threads. AbortPolicy throws RejectedExecutionException once the queue is full.
            pool = new ThreadPoolExecutor(name.poolSize, name.poolSize, 60L, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(name.queueCapacity), new NamedThreadFactory(name.getPoolName()),
                    new ThreadPoolExecutor.AbortPolicy());
            // Idle threads, core ones included, exit after 60 seconds, so an unused pool holds no
            // threads.
            pool.allowCoreThreadTimeOut(true);
            POOLS.put(name, pool);
        }
        return pool;
    }

    public static Future<?> submit(ABIThreadPoolName name, Runnable task) {
        // No UserContext is set for this task, and an exception it throws surfaces only through
        // the returned Future.
        return getPool(name).submit(task);
    }

    /**
     * 在指定线程池中以 userContext 执行任务
     */
    public static <T> Future<T> executeThreadWithContext(ABIThreadPoolName name, final Callable<T> task,
            final UserContext userContext) {
        return getPool(name).submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Restoring the previous context in finally stops this submitter's user from
                // staying on the pooled thread for the next task.
                UserContext previous = UserContext.getCurrent();
                UserContext.setCurrent(userContext);
                try {
                    return task.call();
                } finally {
                    UserContext.setCurrent(previous);
                }
            }
        });
    }

    /**
     * 同 executeThreadWithContext，任务结束后在池线程上通知回调：成功 onSuccess，异常 onException，最后总是 onDone
     */
    public static <T> Future<T> executeThreadWithContextAndCallback(ABIThreadPoolName name, UserContext userContext,
            final Callable<T> task, final ListenableFutureCallback<T> callback) {
        return executeThreadWithContext(name, new Callable<T>() {
            @Override
            public T call() throws Exception {
                // This wrapper runs inside the context wrapper, so the callbacks also see the
                // submitter's UserContext.
                try {
                    T result = task.call();
                    callback.onSuccess(result);
                    return result;
                } catch (Throwable t) {
                    callback.onException(t);
                    // Rethrowing after onException means Future.get still reports the failure as
                    // an ExecutionException.
                    throw t;
                } finally {
                    callback.onDone();
                }
            }
        }, userContext);
    }

    /**
     * 按固定频率周期执行（首次在 initialDelay 后）
     */
    public static ScheduledFuture<?> scheduleAtFixRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        // All scheduled tasks share one thread, so a long run delays the others. Runs of one task
        // never overlap, and if a run throws, that task's later runs are suppressed.
        return SCHEDULER.scheduleAtFixedRate(task, initialDelay, period, unit);
    }
}
