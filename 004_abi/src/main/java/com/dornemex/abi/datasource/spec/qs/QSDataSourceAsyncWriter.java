/*
 * Turns row writing into a producer-consumer pipeline. Callers of writeData put rows on a bounded
 * queue, and one background thread started by start drains that queue into the inherited
 * synchronous writeData. Both sides share the running flag and the recorded writing exception, so
 * a failure on the writer thread surfaces on the caller's next write or at finish. start must be
 * called before writing; finishWriteData or close stops the thread, waits for it, and then
 * finishes the inherited writer.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class QSDataSourceAsyncWriter extends QSDataSourceWriter {
    public QSDataSourceAsyncWriter(IFile dataFile) {
        super(dataFile);
    }

    /**
     * A single worker thread keeps rows written in the order they were queued.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadPoolManage.NamedThreadFactory(
            "Qing-QSDataSource-AsyncWriteTask"));

    private volatile boolean running = false;
    /**
     * These flags make finishWriteData and close run their bodies at most once each, even when
     * close calls finishWriteData after it has already run.
     */
    private volatile AtomicBoolean finishedWriteData = new AtomicBoolean(false);
    private volatile AtomicBoolean closed = new AtomicBoolean(false);

    private Future<?> writeFuture = null;

    @Override
    public void start(MetaInfo metaInfo) {
        super.start(metaInfo);
        // Set before the task is submitted so the worker's loop does not exit at once.
        running = true;
        FutureTask<Object> task = new FutureTask<>(new WriteTask());
        writeFuture = executor.submit(task);
    }

    private volatile DataSourcePersistenceException writingException;

    /**
     * Capacity 10000: when the queue is full, put blocks the caller until the worker catches up.
     */
    private LinkedBlockingQueue<Object[]> dataQueue = new LinkedBlockingQueue<>(10000);

    private void appendRow(final Object[] row) throws DataSourcePersistenceException, InterruptedException {
        // Once the worker has stopped, a write fails with the worker's own exception when one was
        // recorded, so the root cause reaches the caller.
        if (!this.running) {
            if (writingException != null) {
                throw writingException;
            } else {
                throw new DataSourcePersistenceException("data write task is not running");
            }
        }
        dataQueue.put(row);
    }

    /**
     * 异步写入
     * 
     */
    private class WriteTask implements Callable<Object> {

        @Override
        public Object call() throws Exception {
            try {
                long pollNoDataTimes = 0;
                while (running) {
                    Object[] row = dataQueue.poll(100, TimeUnit.MILLISECONDS);
                    if (null == row) {
                        pollNoDataTimes++;
                        // Each empty poll waits up to 100 ms, so 18000 empty polls in a row is
                        // 1,800,000 ms, about 30 minutes without data; the worker then stops
                        // itself and later writes fail.
                        if (pollNoDataTimes >= 18000) {
                            running = false;
                            LogUtil.warn("qs async write task is stopped because no data writable in 30min");
                        }
                    } else {
                        pollNoDataTimes = 0;
                        QSDataSourceAsyncWriter.super.writeData(row);
                    }
                }
                // Rows still queued when running went false are written here, after the loop ends.
                writeReserved();
            } catch (Exception e) {
                if (e instanceof DataSourcePersistenceException) {
                    writingException = (DataSourcePersistenceException) e;
                } else {
                    writingException = new DataSourcePersistenceException(e);
                }
                // Clearing the queue frees space, so a caller blocked in put can return and then
                // see the failure on its next write.
                running = false;
                dataQueue.clear();
            }
            return null;
        }

        private void writeReserved() throws AbstractDataSourceException, InterruptedException {
            if (dataQueue.size() > 0) {
                List<Object[]> reserved = new ArrayList<Object[]>();
                dataQueue.drainTo(reserved);
                for (Object[] row : reserved) {
                    QSDataSourceAsyncWriter.super.writeData(row);
                }
            }
        }

    }

    @Override
    public void writeData(Object[] row) throws DataSourcePersistenceException, InterruptedException {
        appendRow(row);
    }

    @Override
    public void finishWriteData() throws DataSourcePersistenceException {
        if (finishedWriteData.getAndSet(true)) {
            return;
        }
        // The order matters: stop the loop, wait for the worker to drain the queue, and only then
        // report its error or finish the inherited writer.
        running = false;
        waitFinish();
        executor.shutdown();
        if (writingException != null) {
            throw writingException;
        }
        super.finishWriteData();
    }

    @Override
    public void close(Exception exception) {
        if (closed.getAndSet(true)) {
            return;
        }
        try {
            finishWriteData();
        } catch (DataSourcePersistenceException e) {
            LogUtil.error("finish write data failed", e);
        }
        super.close(exception);
    }

    private void waitFinish() {
        if (null != writeFuture) {
            try {
                // The worker catches its own exceptions, so get normally returns once the task
                // ends; errors here come from the wait itself.
                writeFuture.get();
            } catch (Exception e) {
                LogUtil.error("get future error", e);
            }
        }
    }
}
