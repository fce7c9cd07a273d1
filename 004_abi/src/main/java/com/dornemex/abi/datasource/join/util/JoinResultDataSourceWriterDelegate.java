/*
 * Writes join result rows to a file through a QSDataSourceWriter while pushing progress for the
 * join. Every writer method is synchronized, so one instance can be shared and rows are counted
 * one at a time. Progress is sent on start, every 200 rows, after finishing and on close. A close
 * without error also records the time since construction on the shared join file, if any. It then
 * puts that file in the global session cache and registers its key with the task runtime.
 */
package com.dornemex.abi.datasource.join.util;

import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.join.cache.SharedJoinFile;
import com.dornemex.abi.datasource.join.task.JoinTaskRuntime;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.domain.progress.dataengine.DynamicJoinProgress;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.util.LogUtil;

public class JoinResultDataSourceWriterDelegate implements IDataSourceWriter {

    private JoinTaskRuntime taskRuntime;
    /**
     * Set to null on close, which makes a second close do nothing.
     */
    private QSDataSourceWriter joinResultWriterDelegate;
    private DynamicJoinProgress dynamicJoinProgress;
    private DynamicJoinProgress.JoinProgress joinProgress;
    private SharedJoinFile sharedJoinFile;
    /**
     * Taken at construction, so the recorded cost includes any time before start.
     */
    private long begin = System.currentTimeMillis();
    private int leftRowCount;
    private int rightRowCount;
    private int writeRowCount = 0;

    public JoinResultDataSourceWriterDelegate(JoinTaskRuntime taskRuntime, SharedJoinFile sharedJoinFile, IFile dataFile, DynamicJoinProgress dynamicJoinProgress, DynamicJoinProgress.JoinProgress joinProgress, int leftRowCount, int rightRowCount) {
        this.taskRuntime = taskRuntime;
        this.sharedJoinFile = sharedJoinFile;
        this.joinResultWriterDelegate = new QSDataSourceWriter(dataFile);
        this.joinProgress = joinProgress;
        this.dynamicJoinProgress = dynamicJoinProgress;
        this.leftRowCount = leftRowCount;
        this.rightRowCount = rightRowCount;
    }

    @Override
    public synchronized void start(MetaInfo metaInfo) {
        joinProgress.markStart();
        JoinUtil.updateProgress(taskRuntime,dynamicJoinProgress);
        this.joinResultWriterDelegate.start(metaInfo);
    }

    @Override
    public synchronized void writeData(Object[] rows) throws DataSourcePersistenceException, InterruptedException {
        this.joinResultWriterDelegate.writeData(rows);
        writeRowCount++;
        // Throttles progress: with 1000 rows, updates go out at 200, 400, 600, 800 and 1000.
        // finishWriteData then sends the exact final count.
        if (writeRowCount % 200 == 0) {
            joinProgress.setRows(leftRowCount, rightRowCount, writeRowCount);
            JoinUtil.updateProgress(taskRuntime,dynamicJoinProgress);
        }
    }

    @Override
    public synchronized void finishWriteData() throws DataSourcePersistenceException {
        this.joinResultWriterDelegate.finishWriteData();
        joinProgress.setRows(leftRowCount, rightRowCount, writeRowCount);
        JoinUtil.updateProgress(taskRuntime,dynamicJoinProgress);
    }

    @Override
    public synchronized void close(Exception e) {
        if (this.joinResultWriterDelegate != null) {
            this.joinResultWriterDelegate.close(e);
            this.joinResultWriterDelegate = null;
            joinProgress.markFinished();
            JoinUtil.updateProgress(taskRuntime,dynamicJoinProgress);
            // Only a close without error caches the file, so a failed result is never published
            // for reuse.
            if (e == null && sharedJoinFile != null) {
                long end = System.currentTimeMillis();
                long cost = end - begin;
                this.sharedJoinFile.setCost(cost);
                LogUtil.info("cache shared join file:" + sharedJoinFile.getJoinFileName()
                        + ", left entity:" + sharedJoinFile.getLeftEntityNames() + ",rightEntity:" + sharedJoinFile.getRightEntityNames());
                SessionUtil.getGlobalSessionImpl().setCache(sharedJoinFile);
                taskRuntime.addSharedJoinedFileKey(sharedJoinFile.getCacheKey());
            }
        }
    }

}
