/*
 * Merges the rows of several data source visitors into one stream, using the model's row
 * comparator when it has one. beforeFirst opens one iterator per visitor and buffers each
 * iterator's first non-null row in innerRows, keeping the list in comparator order. Each nextRow
 * call takes the head row, then pulls the next row from that same iterator back into the buffer.
 * Every buffered row carries its source iterator under a hidden key. Iterators are closed when
 * they run dry, on rewind, or on close. Until beforeFirst runs, nextRow yields only null rows.
 */
package com.dornemex.abi.datasource.join.base;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.model.DataSetModel;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceCountable;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QsDataSourceVisitorWrapper;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PersistentDataSet extends AbstractAtomicDataSet {

    /**
     * 在每一行记录中用于保存取出该行的迭代器，用于对该迭代器进行重新填充数据
     */
    private static final String DATAITERATOR_KEY = ".DATAITERATOR_KEY.";

    /**
     * Holds one buffered row per iterator that still has data, with the smallest row first when a
     * comparator exists. It is null before the first rewind, after close, and when the advised
     * count is 0.
     */
    private List<Map<String, Object>> innerRows;

    /**
     * This is the sum of every visitor's count, or -1 as soon as one visitor is not countable. For
     * example, counts 10 and 5 give 15, and 10 followed by a non-countable visitor gives -1.
     */
    private long rowCount;

    public PersistentDataSet(DataSetModel dataSetModel) {
        super(dataSetModel);
        List<IDataSourceVisitor> dataSourceVisitors = dataSetModel
                .getDataSourceVisitors();

        rowCount = 0;
        for (IDataSourceVisitor dataSourceVisitor : dataSourceVisitors) {
            if (!(dataSourceVisitor instanceof IDataSourceCountable)) {
                rowCount = -1;
                break;
            }
            IDataSourceCountable dataSourceCountable = (IDataSourceCountable) dataSourceVisitor;
            rowCount += dataSourceCountable.getRowCount();
        }
    }

    public PersistentDataSet(DataSetModel dataSetModel,
            boolean visitPrimitiveData) {
        this(dataSetModel);
        setVisitPrimitiveData(visitPrimitiveData);
    }

    @Override
    public DataSetModel getDataSetModel() {
        return (DataSetModel) super.getDataSetModel();
    }

    @Override
    public long getAdvisesRowCount() {
        return rowCount;
    }

    @Override
    public boolean nextRow() throws InterruptedException,
            AbstractDataSourceException {
        // The method returns true even at the end of the data; the end shows up as a null current
        // row.
        if (innerRows != null) {
            if (innerRows.size() < 1) {
                setCurrentRow(null);
            } else {
                // 取出当前最小值
                Map<String, Object> currentRow = innerRows.remove(0);
                // 获取当前最小值的来源IDataIterator
                IDataIterator dataIterator = (IDataIterator) currentRow
                        .remove(DATAITERATOR_KEY);
                setCurrentRow(currentRow);
                // 将最小值对应的迭代器取出下一行数据添加到内存
                insertNextValueToInnerRow(dataIterator);
            }
        } else {
            setCurrentRow(null);
        }

        return true;
    }

    @Override
    protected void beforeFirst() throws InterruptedException,
            AbstractDataSourceException {
        // A known count of 0 opens no iterators at all. An unknown count of -1 still goes ahead.
        if (getAdvisesRowCount() == 0) {
            innerRows = null;
            return;
        } else if (innerRows != null) {
            // 释放原有的IDataIterator资源
            for (Map<String, Object> oneRow : innerRows) {
                // Only iterators that still own a buffered row are closed here; iterators that ran
                // dry were already closed by insertInnerRow.
                IDataIterator dataIterator = (IDataIterator) oneRow
                        .get(DATAITERATOR_KEY);
                dataIterator.close();
            }
            // 清空内存中的每一路初始最小值记录，并重新初始化数据
            innerRows.clear();
        } else {
            innerRows = new LinkedList<Map<String, Object>>();
        }

        List<IDataIterator> dataIterators = initFileDataIerator();
        initInnerRows(dataIterators);
    }

    /**
     * 在内存中插入一行数据，保持最小值始终在最前面，次小值次前面
     * 
     * @param dataIterator
     *            该行记录的来源
     * @param oneRow
     */
    private void insertInnerRow(IDataIterator dataIterator,
            Map<String, Object> oneRow) {

        // A null row means the source is exhausted, so its iterator is closed and it leaves the
        // merge.
        if (oneRow != null) {
            oneRow.put(DATAITERATOR_KEY, dataIterator);
            if (innerRows.isEmpty()) {
                innerRows.add(oneRow);
            } else if (getDataSetModel().getRowValueComparator() != null) {
                // binarySearch returns the hit index or -(insertionPoint)-1, and adding 1 and
                // taking abs turns a miss into the insertion point. For list [1,3,5], inserting 4
                // gives -3, then -2, then 2, so the list becomes [1,3,4,5]. Inserting 3 hits index
                // 1 and goes in at 2, after the equal row.
                int insertIndex = Collections.binarySearch(innerRows, oneRow,
                        getDataSetModel().getRowValueComparator());
                insertIndex = Math.abs(insertIndex + 1);
                if (insertIndex > innerRows.size()) {
                    insertIndex = innerRows.size();
                }
                innerRows.add(insertIndex, oneRow);
            } else {
                // With no comparator the row goes to the tail, so nextRow serves the sources in
                // turn, one row each: [a1,b1] then [b1,a2] then [a2,b2].
                innerRows.add(oneRow);
            }
        } else {
            dataIterator.close();
        }
    }

    private void initInnerRows(List<IDataIterator> dataIterators)
            throws InterruptedException, AbstractDataSourceException {
        try {
            // 添加初始化数据
            for (IDataIterator dataIterator : dataIterators) {
                // 取到每一路中的最小的第一个数据
                Map<String, Object> oneRow = null;
                // Null rows from the iterator are skipped until a real row appears or the iterator
                // ends.
                while (oneRow == null && dataIterator.hasNextRow()) {
                    oneRow = dataIterator.nextRow();
                }
                insertInnerRow(dataIterator, oneRow);
            }
        } catch (AbstractDataSourceException e) {
            // Every iterator is closed, including those already referenced by buffered rows, so
            // the buffer is emptied to keep no rows that point at closed iterators.
            CloseUtil.close(dataIterators);
            dataIterators.clear();
            innerRows.clear();
            throw e;
        } catch (InterruptedException e) {
            CloseUtil.close(dataIterators);
            dataIterators.clear();
            innerRows.clear();
            throw e;
        }
    }

    private void insertNextValueToInnerRow(IDataIterator dataIterator)
            throws InterruptedException, AbstractDataSourceException {
        // 取到每一路中的第一个数据
        Map<String, Object> oneRow = null;
        try {
            while (oneRow == null && dataIterator.hasNextRow()) {
                oneRow = dataIterator.nextRow();
            }
        } catch (AbstractDataSourceException e) {
            // Only this iterator is closed; the other sources stay buffered and are released by
            // close.
            dataIterator.close();
            throw e;
        } catch (InterruptedException e) {
            dataIterator.close();
            throw e;
        }
        insertInnerRow(dataIterator, oneRow);
    }

    private IDataSourceVisitor wrapVisistor(IDataSourceVisitor dataSourceVisitor) {
        // Only QS visitors are wrapped, and only when primitive data is requested; all others pass
        // through unchanged.
        if (isVisitPrimitiveData()
                && dataSourceVisitor instanceof QSDataSourceVisitor) {
            return new QsDataSourceVisitorWrapper(
                    (QSDataSourceVisitor) dataSourceVisitor, 63);
        }
        return dataSourceVisitor;
    }

    private List<IDataIterator> initFileDataIerator()
            throws InterruptedException, AbstractDataSourceException {
        List<IDataIterator> smallSortedFileDataIerators = new ArrayList<IDataIterator>();
        try {
            // 获取数据组织器
            List<IDataSourceVisitor> dataSourceVisitors = getDataSetModel()
                    .getDataSourceVisitors();
            Set<DSFieldKey> selectedFields = getDataSetModel()
                    .getSelectedFields();

            // 初始化每一路所有文件的数据
            for (int fileIndex = 0; fileIndex < dataSourceVisitors.size(); fileIndex++) {
                IDataSourceVisitor dataSourceVisitor = wrapVisistor(dataSourceVisitors
                        .get(fileIndex));
                IDataIterator dataIterator = dataSourceVisitor.iterator();

                // 设置迭代器的字段、过滤器、排序字段
                dataIterator.init(selectedFields, getDataSetModel()
                        .getFilters(), null);
                smallSortedFileDataIerators.add(dataIterator);
            }
        } catch (AbstractDataSourceException e) {
            // Iterators opened before the failure are closed here, because the caller never
            // receives the list.
            CloseUtil.close(smallSortedFileDataIerators);
            throw e;
        } catch (InterruptedException e) {
            CloseUtil.close(smallSortedFileDataIerators);
            throw e;
        }

        return smallSortedFileDataIerators;
    }

    private void clearInnerRow() {
        if (innerRows != null) {
            for (Map<String, Object> oneRow : innerRows) {
                IDataIterator dataIterator = (IDataIterator) oneRow
                        .get(DATAITERATOR_KEY);
                CloseUtil.close(new Closeable[] { dataIterator });
            }

            innerRows.clear();
            // After this, nextRow yields null rows until beforeFirst rebuilds the buffer.
            innerRows = null;
        }
    }

    @Override
    public void close() {
        clearInnerRow();
        super.close();
    }
}
