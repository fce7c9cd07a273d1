/*
 * Buffers rows for one data set and then returns them either in memory or backed by temporary
 * files. addRow collects row maps and flushes when the buffer reaches maxRow, or on every row if
 * flushToDiskAtOnce is set. With a row comparator, each flush sorts its batch into its own file.
 * Without one, all flushes append to a single open writer. createDataSet finishes any writing and
 * builds a PersistentDataSet from the files, or a MemoryDataSet if nothing was ever flushed. clear
 * asks the TempFileCache to clear its files and closes any open writer.
 */
package com.dornemex.abi.datasource.join.util;

import com.dornemex.abi.common.cache.TempFileCache;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.join.base.AbstractAtomicDataSet;
import com.dornemex.abi.datasource.join.base.MemoryDataSet;
import com.dornemex.abi.datasource.join.base.PersistentDataSet;
import com.dornemex.abi.datasource.model.AbstractDataSetModel;
import com.dornemex.abi.datasource.model.DataSetModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataSetWriter {
    private QSDataSourceWriter tempDataSourceWriter;
    private AbstractDataSetModel dataSetModel;
    private boolean flushToDiskAtOnce = false;
    /**
     * Rows not yet written. Emptied after each flush, and handed to MemoryDataSet when no file was
     * ever written.
     */
    private List<Map<String, Object>> memoryDatas = new ArrayList<Map<String, Object>>();

    private TempFileCache tempFileCache;

    /**
     * Files written so far. They pass to the created data set, after which this list is emptied.
     */
    private List<IFile> tempQingFiles = new ArrayList<IFile>();

    public DataSetWriter(AbstractDataSetModel dataSetModel, boolean flushToDiskAtOnce, TempFileCache tempFileCache) {
        this.dataSetModel = dataSetModel;
        this.flushToDiskAtOnce = flushToDiskAtOnce;
        this.tempFileCache = tempFileCache;
    }

    public DataSetWriter(AbstractDataSetModel dataSetModel,TempFileCache tempFileCache) {
        this(dataSetModel, false,tempFileCache);
    }

    /**
     * @param maxRow
     *            最大缓存行数
     */
    public void addRow(Map<String, Object> rowData, int maxRow)
            throws AbstractDataSourceException, InterruptedException {
        memoryDatas.add(rowData);
        // 缓存数据达到配置的最大行数,则向磁盘刷新数据
        if (flushToDiskAtOnce || memoryDatas.size() == maxRow) {
            try {
                flushToDisk();
            } finally {
                memoryDatas.clear();
            }
        }
    }

    private void flushToDisk() throws InterruptedException, AbstractDataSourceException {
        if (memoryDatas.isEmpty()) {
            return;
        }

        // Sorted mode: every batch becomes an independently sorted file, and its writer is
        // finished and closed right after the loop.
        if (this.dataSetModel.getRowValueComparator() != null) {
            Collections.sort(memoryDatas, this.dataSetModel.getRowValueComparator());
            IFile tempFiledataAccesser = FileFactory.newTempFile(TempFileType.TEMP_QS);
            tempQingFiles.add(tempFiledataAccesser);
            tempDataSourceWriter = new QSDataSourceWriter(tempFiledataAccesser);
            tempDataSourceWriter.start(this.dataSetModel.getMetaInfo());

        } else if (tempDataSourceWriter == null) {
            IFile tempFiledataAccesser = FileFactory.newTempFile(TempFileType.TEMP_QS);
            tempDataSourceWriter = new QSDataSourceWriter(tempFiledataAccesser);
            tempDataSourceWriter.start(this.dataSetModel.getMetaInfo());
            tempQingFiles.add(tempFiledataAccesser);
        }
        
        for (Map<String, Object> memoryData : memoryDatas) {
            Object[] row = JoinUtil.mapToObject(this.dataSetModel.getMetaInfo(), memoryData);
            tempDataSourceWriter.writeData(row);
        }
        if (this.dataSetModel.getRowValueComparator() != null) {
            tempDataSourceWriter.finishWriteData();
            tempDataSourceWriter.close(null);
            tempDataSourceWriter = null;
        }
    }

    /**
     * 刷新所有磁盘数据
     *
     * @throws InterruptedException
     * @throws AbstractDataSourceException
     */
    private void flushAllToDisk() throws InterruptedException, AbstractDataSourceException {
        // Kept so clearWriter closes the writer with the failure cause; on success close receives
        // null.
        Exception exception = null;
        try {
            flushToDisk();
            if (tempDataSourceWriter != null) {
                tempDataSourceWriter.finishWriteData();
            }
        } catch (InterruptedException e) {
            exception = e;
            throw e;
        } catch (AbstractDataSourceException e) {
            exception = e;
            throw e;
        } finally {
            clearWriter(exception);
        }
    }

    /**
     * 清理临时文件
     */
    private void clearTempFile() {
        tempFileCache.clearTempFile();
    }

    /**
     * 清理当前写实例
     *
     * @param exception
     */
    private void clearWriter(Exception exception) {
        this.memoryDatas.clear();
        if (tempDataSourceWriter != null) {
            tempDataSourceWriter.close(exception);
            tempDataSourceWriter = null;
        }
    }

    /**
     * 清理临时文件和当前写实例
     */
    public void clear(Exception exception) {
        clearTempFile();
        clearWriter(exception);
    }

    /**
     * 创建基于磁盘的数据集
     *
     * @return
     */
    private AbstractAtomicDataSet createDiskAtomicDataSet(boolean deleteOnClose) throws AbstractDataSourceException {
        AbstractAtomicDataSet dataSet = null;
        try {
            List<IDataSourceVisitor> dataSourceVisitors = new LinkedList<IDataSourceVisitor>();
            // One visitor per file, in write order. Each file is also registered in the cache so a
            // later clear can remove it.
            for (IFile dataFile : tempQingFiles) {
                dataSourceVisitors.add(new QSDataSourceVisitor(dataFile));
                // 登记到临时文件缓存, 便于统一清理
                tempFileCache.cacheTempFile(dataFile);
            }
            dataSet = new PersistentDataSet(new DataSetModel(this.dataSetModel.getEntityNames(),
                    this.dataSetModel.getMetaInfo(), null, dataSourceVisitors, this.dataSetModel.getRowValueComparator()));
            // The listener copies the list, so clearing tempQingFiles afterwards does not affect
            // which files it deletes.
            if (deleteOnClose) {
                dataSet.addCloseListener(new DeleteTempFileCloseListener(this.tempQingFiles));
            }
            // 文件已交给数据集, 不再由当前写实例持有
            tempQingFiles.clear();
            return dataSet;
        } catch (AbstractDataSourceException e) {
            // On failure, files already registered are cleared through the cache and the error is
            // rethrown.
            clearTempFile();
            throw e;
        }
    }

    /**
     * 创建基于内存的数据集
     *
     * @return
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private AbstractAtomicDataSet createMemoryDataSet() {
        // 在内存中必须能进行排序
        if (this.dataSetModel.getRowValueComparator() != null) {
            // Sorted here because these rows never passed through flushToDisk.
            Collections.sort(memoryDatas, this.dataSetModel.getRowValueComparator());
        }
        return new MemoryDataSet(this.dataSetModel, memoryDatas);
    }

    /**
     * @param deleteOnCheckedClose
     *                              True: 如果生成的数据集使用磁盘文件存储，那么在数据集关闭的时候删除临时文件
     *                              False: 数据集关闭的时候不删除临时文件
     */
    public AbstractAtomicDataSet createDataSet(boolean deleteOnCheckedClose) throws InterruptedException, AbstractDataSourceException {
        AbstractAtomicDataSet dataSet = null;
        // The disk path is chosen only if a flush already produced a file. Rows still buffered are
        // flushed first so none are lost. With maxRow 1000, adding 2500 rows leaves 500 buffered,
        // which flushAllToDisk writes, and the result is disk based. Adding 800 rows stays in
        // memory.
        if (this.tempQingFiles.size() > 0) {
            flushAllToDisk();
            // 基于磁盘的数据集合
            dataSet = createDiskAtomicDataSet(deleteOnCheckedClose);
        } else {
            // 基于内存的数据集合
            dataSet = createMemoryDataSet();
        }

        return dataSet;
    }
}
