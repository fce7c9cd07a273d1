/*
 * Fixed-size worker pool that bounds how many tasks passed to submit(Runnable) can be waiting or
 * running at once. Each such call raises a counter under the pool's lock and refuses the task once
 * the count would exceed maxSubmitCount. Each accepted task is wrapped so that the counter drops
 * again when the task finishes.
 */
package com.dornemex.abi.ai.flowengine.runtime;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class GraphEngineThreadPool extends ThreadPoolExecutor {

    private final int maxSubmitCount;

    private int submitCount = 0;

    public GraphEngineThreadPool(int maxWorkers, String threadNamePrefix, Runnable initializer, Object[] initargs, int maxSubmitCount) {
        // Core and maximum size are both maxWorkers and the queue is unbounded, so extra tasks
        // wait in the queue; threads are named prefix-1, prefix-2 and so on.
        super(maxWorkers, maxWorkers, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new ThreadFactory() {
                    private final AtomicInteger counter = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, threadNamePrefix + "-" + counter.incrementAndGet());
                    }
                });
        this.maxSubmitCount = maxSubmitCount;
    }

    @Override
    public synchronized Future<?> submit(Runnable task) {

        submitCount++;

        // Check if max submit count is reached and raise exception if true; a refused task gives its count back.
        try {
            this.checkIsFull();
        } catch (IllegalStateException e) {
            submitCount--;
            throw e;
        }

        // The count falls again as soon as the task ends, whether it returns or throws.
        return super.submit(() -> {
            try {
                task.run();
            } finally {
                taskDoneCallback(null);
            }
        });
    }

    public synchronized void taskDoneCallback(Future<?> future) {
        submitCount--;
    }

    private void checkIsFull() {
        // The count is raised before this check, so with maxSubmitCount 2 the third outstanding
        // task sees 3 > 2 and is refused.
        if (this.submitCount > this.maxSubmitCount) {
            throw new IllegalStateException("Max submit count " + this.maxSubmitCount + " of flowengine thread pool reached.");
        }
    }
}
