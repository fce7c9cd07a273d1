/*
 * Sorts rows by one field when they may not all fit in memory. addRow turns each map row into an
 * array laid out in the meta info's field order and buffers it. Every 10000 rows the buffer is
 * sorted and written to a new temporary run file. mergeFile flushes what is left, then merges all
 * run files through their data iterators into one sorted file and deletes the runs. Both steps use
 * the same nulls-last comparison on the order field, and all rows must be added before mergeFile,
 * which consumes the run files.
 */
package com.dornemex.abi.datasource.join;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.datasource.util.ConvertUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 实现内存无法容纳全部数据时 排序
 *
 *         <p>
 *         待写入数据累计超过 10000 行时，排序后写入临时文件
 *
 */
public class MergeSortData {

    private MetaInfo _orderMetaInfo;
    /**
     * Every field of the meta info as a key; its size sets the length of each row array, and it is
     * passed to each run iterator so that all columns are read back.
     */
    private Set<DSFieldKey> _allFields = new HashSet<DSFieldKey>(16);    //去重
    /**
     * Column of the order field in a row array; it stays 0 if orderBy matches no field name.
     */
    private int _orderFieldIndex = 0;
    private DSFieldKey _orderBy;
    private boolean _sortByString;
    /**
     * Maps each field name to its column position in meta info order, so arrays written to run
     * files match the layout given to the writer's start call.
     */
    private Map<String, Integer> _fieldIndexMap;
    /**
     * Run files written so far, in creation order; the list is emptied once they are merged or
     * deleted.
     */
    private List<IFile> _smallSortedDataFiles = new ArrayList<IFile>();
    private List<Object[]> _rowsForWrite = new ArrayList<Object[]>();


    /**
     * Extra map key that tags a row read during the merge with its source iterator, so the next
     * row can be pulled from the same run. It is not in the field index, so mapToObject never
     * copies it.
     */
    private final static String DATAITERATOR_KEY = ".DATAITERATOR_KEY.";

    /**
     * 设置排序信息
     *
     * @param orderMetaInfo 元数据信息
     * @param orderBy       排序的字段
     * @param sortByString  如果排序字段存在非数值型，则按字符串排序
     */
    public MergeSortData(MetaInfo orderMetaInfo, DSFieldKey orderBy, boolean sortByString) {

        this._orderMetaInfo = orderMetaInfo;
        this._orderBy = orderBy;
        this._sortByString = sortByString;

        //预处理，为对象数组创建字段索引，方便访问
        List<String> unmodifiableFieldNames = orderMetaInfo.getFieldNames();
        // Walks the field names once so later column lookups are map lookups; when orderBy equals
        // a field key, that position becomes the sort column.
        _fieldIndexMap = new HashMap<String, Integer>(unmodifiableFieldNames.size());
        for (int columnIndex = 0; columnIndex < unmodifiableFieldNames.size(); columnIndex++) {
            String fieldName = unmodifiableFieldNames.get(columnIndex);
            DSFieldKey dsField = new DSFieldKey(fieldName);
            _fieldIndexMap.put(fieldName, columnIndex);
            _allFields.add(dsField);
            if (orderBy.equals(dsField)) {
                _orderFieldIndex = columnIndex;
            }
        }
    }

    /**
     * Fields missing from the map stay null in the array, and keys that are not meta fields are
     * dropped.
     */
    public void addRow(Map<String, ?> row) throws AbstractDataSourceException, InterruptedException {

        Object[] rowData = mapToObject(_fieldIndexMap, row);

        _rowsForWrite.add(rowData);

        //累计满 10000 行时，排序后输出到临时文件
        if (_rowsForWrite.size() == 10000) {    //TODO: 未使用内存评估
            // Testing for equality is enough because flushToDisk always empties the buffer. For
            // 25000 rows, two runs of 10000 are written here and the last 5000 are written from
            // mergeFile.
            flushToDisk();
        }


    }

    //清空缓存， 排序输出磁盘
    private void flushToDisk() throws AbstractDataSourceException, InterruptedException {
        // An empty buffer is skipped, so no run file is ever empty.
        if (_rowsForWrite.isEmpty())
            return;

        Collections.sort(_rowsForWrite, objectArrayComparator);

        IFile smallSortedFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
        // Registered before writing so that a failure below can find and delete it along with the
        // others.
        _smallSortedDataFiles.add(smallSortedFile);

        IDataSourceWriter smallSortedDataSourceWriter = null;
        Exception exception = null;
        try {
            smallSortedDataSourceWriter = new QSDataSourceWriter(smallSortedFile);
            smallSortedDataSourceWriter.start(_orderMetaInfo);
            for (Object[] row : _rowsForWrite) {
                smallSortedDataSourceWriter.writeData(row);
            }
            smallSortedDataSourceWriter.finishWriteData();
        } catch (AbstractDataSourceException e) {
            exception = e;
            throw e;
        } catch (InterruptedException e) {
            exception = e;
            throw e;
        } finally {
            if (smallSortedDataSourceWriter != null) {
                // The writer is closed whether or not writing succeeded, and the caught exception,
                // if any, is passed along.
                smallSortedDataSourceWriter.close(exception);
                smallSortedDataSourceWriter = null;
            }

            // This removes every run file, including those written by earlier successful flushes.
            if(exception != null)  // 出现异常, 删除已创建的临时文件
                deleteSmallSortedFiles();
            // The buffer is cleared on success and failure alike, so rows from a failed flush are
            // not retried.
            _rowsForWrite.clear();
        }
    }


    /**
     * 对多个小文件进行排序，最终输出到一个文件中
     */
    public IFile mergeFile() throws AbstractDataSourceException, InterruptedException {

        IDataSourceWriter mergeDataFileSourceWriter = null;
        // Target for the merged output, created before any run is read.
        IFile mergeDataFile = FileFactory.newTempFile(TempFileType.TEMP_QS);
        List<IDataIterator> smallSortedFileDataIerators = null;
        Exception exception = null;
        try {

            if (_rowsForWrite.size() > 0) {
                flushToDisk();
            }
            // No rows were ever added, so null is returned.
            if (_smallSortedDataFiles.isEmpty()) {
                return null;
            }

            // A single run is already fully sorted and is returned as is. Removing it from the
            // list keeps the cleanup in finally from deleting it.
            if (_smallSortedDataFiles.size() == 1) {
                IFile dataFile = _smallSortedDataFiles.remove(0);
                return dataFile;
            }

            //小表合并时要用到小表文件相应的数据迭代器
            smallSortedFileDataIerators = initSmallSortedFileDataIerator();
            mergeDataFileSourceWriter = new QSDataSourceWriter(mergeDataFile);
            mergeDataFileSourceWriter.start(_orderMetaInfo);

            //按排序字段保持有序的待合并行列表，每个小文件一行
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            //初始化
            for (IDataIterator dataIterator : smallSortedFileDataIerators) {
                // Each run came from a non-empty buffer, so it has at least one row to read here.
                dataIterator.hasNextRow();
                Map<String, Object> oneRow = dataIterator.nextRow();
                oneRow.put(DATAITERATOR_KEY, dataIterator);

                if (rows.isEmpty()) {
                    rows.add(oneRow);
                } else {
                    // binarySearch returns the match index i, or -(insertionPoint)-1 when there is
                    // no match; adding 1 and taking the absolute value gives i + 1 or the
                    // insertion point. With keys [1, 3, 5], a new 4 gives -3, then -2, then 2,
                    // giving [1, 3, 4, 5]. A new 3 gives 1, then 2, so it goes after the existing
                    // 3.
                    int insertIndex = Collections.binarySearch(rows, oneRow, mapComparator);
                    insertIndex = Math.abs(insertIndex + 1);
                    // i + 1 is at most rows.size(), so this clamp only keeps the index inside the
                    // list.
                    if (insertIndex > rows.size()) {
                        insertIndex = rows.size();
                    }
                    rows.add(insertIndex, oneRow);
                }
            }

            //合并
            Map<String, Object> minRow = rows.remove(0);
            // rows holds the current head row of each unfinished run, kept sorted, so its first
            // element is always the smallest pending row overall.
            while (minRow != null) {

                // Detaches the source iterator so the next row of that same run can take this
                // row's place.
                IDataIterator dataIterator = (IDataIterator) minRow.remove(DATAITERATOR_KEY);

                // Refilling before writing keeps exactly one pending row per unfinished run in
                // rows.
                if (dataIterator.hasNextRow()) {
                    Map<String, Object> oneRow = dataIterator.nextRow();
                    oneRow.put(DATAITERATOR_KEY, dataIterator);

                    int insertIndex = Collections.binarySearch(rows, oneRow, mapComparator);
                    insertIndex = Math.abs(insertIndex + 1);
                    if (insertIndex > rows.size()) {
                        insertIndex = rows.size();
                    }

                    rows.add(insertIndex, oneRow);
                } else {
                    // A run with no rows left is closed at once and drops out of the merge.
                    CloseUtil.close(new Closeable[]{dataIterator});
                    dataIterator = null;
                }

                Object[] rowData = mapToObject(_fieldIndexMap, minRow);
                mergeDataFileSourceWriter.writeData(rowData);

                // The loop ends only when every run is exhausted and its last row has been
                // written.
                if (rows.isEmpty()) {
                    break;
                }
                minRow = rows.remove(0);

            }


            mergeDataFileSourceWriter.finishWriteData();

        } catch (AbstractDataSourceException e) {
            // On failure the partial merged file is deleted before the exception is rethrown.
            mergeDataFile.delete();
            exception = e;
            throw e;

        } catch (InterruptedException e) {
            mergeDataFile.delete();
            exception = e;
            throw e;
        } finally {
            if (mergeDataFileSourceWriter != null) {
                mergeDataFileSourceWriter.close(exception);
                mergeDataFileSourceWriter = null;
            }
            // Runs on every exit path. It closes all run iterators and deletes the run files, so
            // after merging two or more runs only the merged file remains.
            clearSmallSortedFileDataIerator(smallSortedFileDataIerators);
        }

        return mergeDataFile;
    }


    /**
     * Closes the iterators from last to first, then deletes every run file.
     */
    private void clearSmallSortedFileDataIerator(List<IDataIterator> smallSortedFileDataIerators) {
        if (smallSortedFileDataIerators == null)
            return;

        for (int fileIndex = smallSortedFileDataIerators.size() - 1; fileIndex >= 0; fileIndex--) {
            IDataIterator dataIterator = smallSortedFileDataIerators.get(fileIndex);
            CloseUtil.close(new Closeable[]{dataIterator});
        }
        deleteSmallSortedFiles();
    }

    /**
     * Opens one iterator per run file, in list order, reading all fields. If any open fails, those
     * already opened are closed and the run files deleted before the exception propagates.
     */
    private List<IDataIterator> initSmallSortedFileDataIerator() throws AbstractDataSourceException, InterruptedException {

        List<IDataIterator> smallSortedFileDataIerators = new ArrayList<IDataIterator>();
        try {
            for (int fileIndex = 0; fileIndex < _smallSortedDataFiles.size(); fileIndex++) {
                IDataSourceVisitor dataSourceVisitor = new QSDataSourceVisitor(_smallSortedDataFiles.get(fileIndex));
                IDataIterator dataIterator = dataSourceVisitor.iterator();
                dataIterator.init(_allFields, null, null);

                smallSortedFileDataIerators.add(dataIterator);
            }
        } catch (AbstractDataSourceException e) {
            clearSmallSortedFileDataIerator(smallSortedFileDataIerators);
            throw e;
        } catch (InterruptedException e) {
            clearSmallSortedFileDataIerator(smallSortedFileDataIerators);
            throw e;
        }

        return smallSortedFileDataIerators;
    }


    /**
     * Puts each map value at its key's column in fieldIndexMap; the array is as long as the number
     * of distinct fields, and unknown keys are skipped.
     */
    private Object[] mapToObject(Map<String, Integer> fieldIndexMap, Map<String, ?> row) {
        Object[] rowData = new Object[_allFields.size()];
        for (Map.Entry<String, ?> entry : row.entrySet()) {
            if (fieldIndexMap.containsKey(entry.getKey())) {
                Integer index = fieldIndexMap.get(entry.getKey());
                rowData[index] = row.get(entry.getKey());
            }
        }
        return rowData;
    }

    private void deleteSmallSortedFiles() {

        for (IFile dataFile : _smallSortedDataFiles) {
            dataFile.delete();
        }
        _smallSortedDataFiles.clear();
    }

    /**
     * 比较器
     * 先检查字段值是否为NULL，然后再做比较
     * 如果 sortByString 为 true， 按字符串排序比较或字符比较
     *
     */
    private int interCompare(Comparable leftValue, Comparable rightValue) {

        // Nulls rank after every non-null value, so 2, null, 1 sorts as 1, 2, null.
        if (leftValue == null && rightValue == null) {
            return 0;
        }

        if (leftValue == null) {
            return 1;
        }

        if (rightValue == null) {
            return -1;
        }

        //如果排序字段存在非数值型，则按字符串排序
        if (_sortByString) {
            // String mode compares text forms, so if the forms are "10" and "9", "10" sorts first
            // because '1' precedes '9'.
            String leftValueString = ConvertUtil.convertToString(leftValue);
            String rightValueString = ConvertUtil.convertToString(rightValue);
            return leftValueString.compareTo(rightValueString);
        }

        // Otherwise the values' own compareTo is used, so the two values must be of mutually
        // comparable types.
        return leftValue.compareTo(rightValue);


    }

    /**
     * 根据 orderBy 的值排序
     */
    private Comparator<Object[]> objectArrayComparator = new Comparator<Object[]>() {

        @Override
        public int compare(Object[] o1, Object[] o2) {
            // Reads the order column by position from the array form used while buffering.
            Comparable leftValue = (Comparable) o1[_orderFieldIndex];
            Comparable rightValue = (Comparable) o2[_orderFieldIndex];

            return interCompare(leftValue, rightValue);

        }
    };

    /**
     * 根据 orderBy 的值排序
     */
    private Comparator<Map<String, Object>> mapComparator = new Comparator<Map<String, Object>>() {

        @Override
        public int compare(Map<String, Object> leftMap, Map<String, Object> rightMap) {
            // Rows from the run iterators are keyed by the order field's full name rather than by
            // column position.
            Comparable leftValue = (Comparable) leftMap.get(_orderBy.toFullName());
            Comparable rightValue = (Comparable) rightMap.get(_orderBy.toFullName());

            return interCompare(leftValue, rightValue);
        }
    };

}
