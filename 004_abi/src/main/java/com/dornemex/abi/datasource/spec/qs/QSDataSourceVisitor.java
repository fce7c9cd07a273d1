/*
 * Reads the footer metadata of one columnar file, or of each file in a multi-file set, to learn
 * the total row count, the column names and primitive types, and a MetaInfo decoded from a
 * key-value entry, then answers queries from these. Row iteration is handed to QSDataIterator.
 * Distinct values and date ranges are read per file from column data and statistics without
 * scanning rows, while number ranges scan rows through the iterator. Every per-file scan resets an
 * IMutiFileSupport source to file 0, opens one stream per file and advances the current file
 * index, so these calls change the shared current-file state of the data file.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceNoDataException;
import com.dornemex.abi.datasource.io.IMutiFileSupport;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.meta.MetaInfoDecodeUtil;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceCountable;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;
import com.dornemex.abi.datasource.spec.qsdatahandler.DefaultDataHandlerFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import q.storage.columnar.metadata.FileMetaData;
import q.storage.columnar.util.QingStorageUtils;

import org.apache.parquet.column.statistics.LongStatistics;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class QSDataSourceVisitor extends AbstractSingleDataSourceVisitor implements IDataSourceCountable {

    /**
     * The flags are disjoint bits, so they combine by OR or by plain addition; PRIMITIVE_ALL is
     * the union of all six, 0x3F.
     */
    public static final int BOOLEAN_PRIMITIVE = 0x00000001;
    public static final int INT_PRIMITIVE = 0x00000002;
    public static final int NUMBER_PRIMITIVE = 0x00000004;
    public static final int DATE_PRIMITIVE = 0x00000008;
    public static final int DATETIME_PRIMITIVE = 0x00000010;
    public static final int STRING_PRIMITIVE = 0x00000020;
    public static final int PRIMITIVE_NONE = 0;
    public static final int PRIMITIVE_ALL = BOOLEAN_PRIMITIVE | INT_PRIMITIVE | NUMBER_PRIMITIVE | DATE_PRIMITIVE
            | DATETIME_PRIMITIVE | STRING_PRIMITIVE;

    /**
     * Stays -1 until the footer is read; hasData treats -1 like any other nonzero count, as having
     * data.
     */
    private long _rowCount = -1;

    private MetaInfo _metaInfo;

    private DSMeta _dSMeta;

    private IFileVisitor _dataFile;

    /**
     * Both lists follow schema column order and are indexed by the MetaInfo field index, so the
     * two orders must match.
     */
    private List<String> _qsFieldNames;

    private ArrayList<PrimitiveType> _qsFieldPrimTypes;

    /**
     * Captured once at construction; every scan loop passes it to the interrupt check so that a
     * cancelled request stops the work.
     */
    private ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();

    public QSDataSourceVisitor(IFileVisitor dataFile) throws AbstractDataSourceException {
        _dataFile = dataFile;
        ABIInputStream inputstream = null;
        try {
            inputstream = dataFile.getInputStream();
            // The first file's footer supplies the schema and the metadata; only row counts are
            // taken from the other files.
            FileMetaData fileMetaData = QingStorageUtils.readQingStorageMetaData(new QSInputstream(inputstream), true);
            _rowCount = fileMetaData.getRowCount();

            if (_dataFile instanceof IMutiFileSupport) {
                final IMutiFileSupport mutiFileSupport = (IMutiFileSupport) _dataFile;
                // Starts at 1 because file 0 is already counted; for example, files of 100, 50 and
                // 0 rows give 150. The current file is then reset to 0 for later readers.
                for (int index = 1; index < mutiFileSupport.getFileCount(); index++) {
                    mutiFileSupport.setCurrentFile(index);
                    inputstream = _dataFile.getInputStream();
                    FileMetaData subFileMetaData = QingStorageUtils.readQingStorageMetaData(new QSInputstream(
                            inputstream), true);
                    _rowCount += subFileMetaData.getRowCount();
                }
                mutiFileSupport.setCurrentFile(0);
            }

            // MetaInfo is stored as a string in the footer's key-value metadata and is decoded
            // below.
            String metaInfoString = fileMetaData.getKeyValueMetaData().get(".metadata.");

            List<Type> qsFieldTypes = fileMetaData.getSchema().getFields();
            _qsFieldNames = new ArrayList<String>(qsFieldTypes.size());
            _qsFieldPrimTypes = new ArrayList<PrimitiveType>(qsFieldTypes.size());
            for (Type qsFieldType : qsFieldTypes) {
                _qsFieldNames.add(qsFieldType.getName());
                // Requires every schema column to be primitive; a group column makes
                // asPrimitiveType throw.
                _qsFieldPrimTypes.add(qsFieldType.asPrimitiveType());
            }

            _metaInfo = MetaInfoDecodeUtil.decode(metaInfoString);
        } catch (IOException e) {
            AbstractDataSourceException.accessExcetpion(e);
        } finally {
            CloseUtil.close(inputstream);
        }
    }

    public IFileVisitor getDataFile() {
        return _dataFile;
    }

    @Override
    public boolean hasData() {
        return _rowCount != 0;
    }

    @Override
    public long getRowCount() {
        return _rowCount;
    }

    @Override
    public IDataIterator iterator() throws AbstractDataSourceException {
        if (!hasData()) {
            throw new DataSourceNoDataException("no data in datasource");
        }
        int flag = 0;
        if (SystemPropertyUtil.getBoolean(SystemProperties.QS_USE_PRIMITIVE_DATETIME_FIELD)) {
            // When the system property is on, the handler factory gets the date and datetime bits,
            // 0x10 + 0x08 = 0x18; otherwise it gets 0.
            flag = QSDataSourceVisitor.DATETIME_PRIMITIVE + QSDataSourceVisitor.DATE_PRIMITIVE;
        }
        return new QSDataIterator(_dataFile, _metaInfo, _rowCount, _qsFieldNames, _qsFieldPrimTypes,
                new DefaultDataHandlerFactory(flag));
    }

    /**
     * 从qs文件中获取一个维度下的所有唯一值
     * 如果所有文件的唯一值数量 <= limitSize 则返回这些值，否则返回 null
     */

    public Set<Object> collectPushDownDistinctValue(String fieldName, int limitSize) throws InterruptedException {

        // Assumes the field exists; its index selects both the MetaInfo type and the schema column
        // name.
        int fieldNameIndex = _metaInfo.getFieldNameIndex(fieldName);
        ABIInputStream inputstream = null;

        DataType dataType = _metaInfo.getFieldDataType(fieldNameIndex);

        // Rewinds a multi-file source to its first file, since an earlier call may have left
        // another file current.
        int currentFileIndex = 0;
        if (_dataFile instanceof IMutiFileSupport) {
            final IMutiFileSupport mutiFileSupport = (IMutiFileSupport) _dataFile;
            // 从第一个文件开始
            mutiFileSupport.setCurrentFile(currentFileIndex);
        }

        String qsFieldName = _qsFieldNames.get(fieldNameIndex);
        boolean supportGetDistinctValuePushDown = true;
        try {
            inputstream = _dataFile.getInputStream();
            Set<Object> allDistinctValues = new HashSet<Object>();
            // One pass per file: the loop continues with the next file's stream and ends when
            // inputstream is set to null after the last or only file.
            while (null != inputstream) {
                //校验中断
                ServerRequestInvokeContext.staticCheckInterrupt(this.serverRequestInvokeContext);
                // 单个文件的distinctValue
                Set<Object> distinctValues = null;
                // Only string, number, date and int columns have a fast distinct reader; any other
                // type leaves distinctValues null, which disables the push-down.
                if (DataType.STRING == dataType) {
                    distinctValues = QingStorageUtils.getDistinctStringValuesFast(new QSInputstream(inputstream),
                            ColumnPath.fromDotString(qsFieldName), true);
                } else if (DataType.NUMBER == dataType) {
                    distinctValues = QingStorageUtils.getDistinctDecimalValuesFast(new QSInputstream(inputstream),
                            ColumnPath.fromDotString(qsFieldName), true);
                } else if (DataType.DATE == dataType || DataType.INT == dataType) {
                    distinctValues = QingStorageUtils.getDistinctLongValuesFast(new QSInputstream(inputstream),
                            ColumnPath.fromDotString(qsFieldName), true);
                }
                //  distinctValues是否为空
                if (distinctValues == null || distinctValues.size() <= 0) {
                    // A null or empty result from any file abandons the whole push-down and
                    // discards the values already gathered from earlier files.
                    supportGetDistinctValuePushDown = false;
                    allDistinctValues.clear();
                    break;
                }

                allDistinctValues.addAll(distinctValues);

                if (this._dataFile instanceof IMutiFileSupport) {
                    // currentFileIndex counts the files already read; after the last file the
                    // bound check fails and the loop ends.
                    currentFileIndex++;
                    if (currentFileIndex < ((IMutiFileSupport) _dataFile).getFileCount()) {
                        final IMutiFileSupport mutiFileSupport = (IMutiFileSupport) _dataFile;
                        mutiFileSupport.setCurrentFile(currentFileIndex);
                        inputstream = _dataFile.getInputStream();
                        continue;
                    }
                }
                inputstream = null;
            }

            // The union is returned only if it fits the limit; for example, files with {a,b} and
            // {b,c} give {a,b,c}, which is returned for limitSize 3 and becomes null for 2.
            if (supportGetDistinctValuePushDown && (allDistinctValues.size() <= limitSize)) {
                return allDistinctValues;
            } else {
                return null;
            }
        } catch (IOException e) {
            // Read failures are logged and fall through to return null, the same answer as for an
            // unsupported field.
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(inputstream);
        }
        return null;
    }

    /**
     * 逐个文件读取字段的唯一值，并交给 valueCollecter 收集
     *
     * @param valueCollecter
     * @param field
     * @param fieldIndex
     * @param resultSize
     * @return 是否支持这种快速查询
     * @throws AbstractDataSourceException
     * @throws InterruptedException
     */
    private boolean collectDistinctValue(IDistinctValueCollecter valueCollecter, DSFieldKey field,
                                         int fieldIndex, int resultSize) throws AbstractDataSourceException, InterruptedException {

        String fieldName = field.getPropertyName();

        int fieldNameIndex = _metaInfo.getFieldNameIndex(fieldName);
        ABIInputStream inputstream = null;

        DataType dataType = _metaInfo.getFieldDataType(fieldNameIndex);

        int currentFileIndex = 0;
        if (_dataFile instanceof IMutiFileSupport) {
            final IMutiFileSupport mutiFileSupport = (IMutiFileSupport) _dataFile;
            // 从第一个文件开始
            mutiFileSupport.setCurrentFile(currentFileIndex);
        }

        String qsFieldName = _qsFieldNames.get(fieldNameIndex);
        boolean supportGetDistinctValuePushDown = true;
        try {
            inputstream = _dataFile.getInputStream();

            Set<Object> allDistinctValues = new HashSet<Object>();

            // This is the same per-file scan as collectPushDownDistinctValue; the sets from all
            // files are merged before any value is handed to the collecter.
            while (null != inputstream) {
                //校验中断
                ServerRequestInvokeContext.staticCheckInterrupt(this.serverRequestInvokeContext);
                // 单个文件的distinctValue
                Set<Object> distinctValues = null;
                if (DataType.STRING == dataType) {
                    distinctValues = QingStorageUtils.getDistinctStringValuesFast(new QSInputstream(inputstream),
                            ColumnPath.fromDotString(qsFieldName), true);
                } else if (DataType.NUMBER == dataType) {
                    distinctValues = QingStorageUtils.getDistinctDecimalValuesFast(new QSInputstream(inputstream),
                            ColumnPath.fromDotString(qsFieldName), true);
                } else if (DataType.DATE == dataType || DataType.INT == dataType) {
                    distinctValues = QingStorageUtils.getDistinctLongValuesFast(new QSInputstream(inputstream),
                            ColumnPath.fromDotString(qsFieldName), true);
                }
                //  distinctValues是否为空
                if (distinctValues == null || distinctValues.size() <= 0) {
                    supportGetDistinctValuePushDown = false;
                    allDistinctValues.clear();
                    break;
                }

                allDistinctValues.addAll(distinctValues);

                if (this._dataFile instanceof IMutiFileSupport) {
                    currentFileIndex++;
                    if (currentFileIndex < ((IMutiFileSupport) _dataFile).getFileCount()) {
                        final IMutiFileSupport mutiFileSupport = (IMutiFileSupport) _dataFile;
                        mutiFileSupport.setCurrentFile(currentFileIndex);
                        inputstream = _dataFile.getInputStream();
                        continue;
                    }
                }
                inputstream = null;
            }

            // Each distinct value goes to the collecter as its own map with the single key
            // field.toFullName(); resultSize only sets that map's initial capacity.
            if (supportGetDistinctValuePushDown) {
                for (Object value : allDistinctValues) {
                    Map<String, Object> result = new HashMap<String, Object>(resultSize);
                    //校验中断
                    ServerRequestInvokeContext.staticCheckInterrupt(this.serverRequestInvokeContext);
                    // Int columns are read as Long and passed on as BigDecimal; values of other
                    // types, and null, are passed on as read.
                    if (value != null && DataType.INT == dataType) {
                        BigDecimal bigDecimal = new BigDecimal(((Long) value).longValue());
                        result.put(field.toFullName(), bigDecimal);
                        valueCollecter.collect(result);
                    } else {
                        result.put(field.toFullName(), value);
                        valueCollecter.collect(result);
                    }
                    // The collecter can end the emission early, leaving the remaining values
                    // unsent.
                    if (valueCollecter.isBreak()) {
                        break;
                    }
                }
            }
            return supportGetDistinctValuePushDown;
        } catch (IOException e) {
            // Returning false makes doCollectDistinctValue fall back to the row iterator.
            LogUtil.error(e.getMessage(), e);
            supportGetDistinctValuePushDown = false;
        } finally {
            CloseUtil.close(inputstream);
        }
        return supportGetDistinctValuePushDown;

    }

    /**
     * 按文件读取统计信息，得到日期字段的最小值和最大值
     */
    @Override
    public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        if (!hasData()) {
            return null;
        }
        int fieldNameIndex = _metaInfo.getFieldNameIndex(field.getPropertyName());
        DataType dataType = _metaInfo.getFieldDataType(fieldNameIndex);
        // 如果两者都不是 那么递交给外部去处理
        if (dataType == null || !(DataType.DATE == dataType || DataType.DATETIME == dataType)) {
            return null;
        }

        ABIInputStream inputstream = null;

        int currentFileIndex = 0;
        Calendar minMin = null;
        Calendar maxMax = null;
        if (this._dataFile instanceof IMutiFileSupport) {
            final IMutiFileSupport mutiFileSupport = (IMutiFileSupport) _dataFile;
            // 从第一个文件开始
            mutiFileSupport.setCurrentFile(currentFileIndex);
        }

        String qsFieldName = _qsFieldNames.get(fieldNameIndex);
        try {
            inputstream = _dataFile.getInputStream();
            while (null != inputstream) {
                //校验中断
                ServerRequestInvokeContext.staticCheckInterrupt(this.serverRequestInvokeContext);
                // Only the column statistics of each file are read; the cast assumes the column
                // holds 64-bit values, which are taken as epoch milliseconds.
                LongStatistics lstats = (LongStatistics) QingStorageUtils.getStatistics(new QSInputstream(inputstream), ColumnPath.fromDotString(qsFieldName), true);
                Calendar calendar = CalendarUtil.create();
                calendar.setTimeInMillis(lstats.getMin());
                // Keeps the smallest min and the largest max across files; for example, file 0
                // with 1000..5000 ms and file 1 with 500..3000 ms give 500 and 5000.
                if (null == minMin) {
                    minMin = calendar;
                } else {
                    if (calendar.compareTo(minMin) < 0) {
                        minMin = calendar;
                    }
                }
                calendar = CalendarUtil.create();
                calendar.setTimeInMillis(lstats.getMax());
                if (null == maxMax) {
                    maxMax = calendar;
                } else {
                    if (calendar.compareTo(maxMax) > 0) {
                        maxMax = calendar;
                    }
                }
                if (this._dataFile instanceof IMutiFileSupport) {
                    currentFileIndex++;
                    if (currentFileIndex < ((IMutiFileSupport) _dataFile).getFileCount()) {
                        final IMutiFileSupport mutiFileSupport = (IMutiFileSupport) _dataFile;
                        mutiFileSupport.setCurrentFile(currentFileIndex);
                        inputstream = _dataFile.getInputStream();
                        continue;
                    }
                }
                inputstream = null;
            }

        } catch (IOException e) {
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(inputstream);
        }
        // Null when no file was read, as with an IOException on the first stream; a read failure
        // on a later file returns the range of the files read before it.
        return minMin == null && maxMax == null ? null : new Calendar[]{minMin, maxMax};
    }

    /**
     * 遍历数据得到数值字段的最小值和最大值
     *
     * @param field dsField : datasoruceName+ fieldName
     * @return
     * @throws AbstractDataSourceException
     */
    @Override
    public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
        if (!hasData()) {
            return null;
        }

        String fieldName = field.getPropertyName();
        int fieldNameIndex = _metaInfo.getFieldNameIndex(fieldName);
        // Unlike getDateScope, this checks for an unknown field before using the index.
        if ((fieldNameIndex == -1)) {
            return null;
        }

        DataType dataType = _metaInfo.getFieldDataType(fieldNameIndex);
        if (dataType == null || !(DataType.INT == dataType || DataType.NUMBER == dataType)) {
            return null;
        }

        BigDecimal minMix = null;
        BigDecimal maxMax = null;
        // Rows are scanned because the range comes from the values themselves; the hasData check
        // above keeps iterator from throwing its no-data error.
        IDataIterator itera = iterator();
        try {
            Set<DSFieldKey> fields = new HashSet<>();
            fields.add(field);
            // Reads only the requested field; the other two init arguments are null.
            itera.init(fields, null, null);
            while (itera.hasNextRow()) {
                //校验中断
                ServerRequestInvokeContext.staticCheckInterrupt(this.serverRequestInvokeContext);
                Map<String, ?> row = itera.nextRow();
                Object obj = row.get(field.toFullName());
                if (obj == null) {
                    // Null cells are skipped, so a field holding only nulls leaves both bounds
                    // null and the method returns null.
                    continue;
                }
                BigDecimal value = null;
                if (obj instanceof BigDecimal) {
                    value = (BigDecimal) obj;
                } else {
                    // Values that are not BigDecimal are converted through their string form, so a
                    // Long 42 becomes 42 and a Double 1.5 becomes 1.5.
                    value = new BigDecimal(String.valueOf(obj));
                }
                if (minMix == null) {
                    minMix = value;
                } else {
                    minMix = minMix.min(value);
                }
                if (maxMax == null) {
                    maxMax = value;
                } else {
                    maxMax = maxMax.max(value);
                }
            }
        } finally {
            CloseUtil.close(itera);
        }
        return minMix == null && maxMax == null ? null : new BigDecimal[]{minMix, maxMax};
    }

    /**
     * 收集唯一值：能按文件直接读取时使用快速方式，否则遍历数据
     */
    @Override
    public void doCollectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields, List<DSFieldKey> exsitField, Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {
        /** 没有filter时尝试按文件直接读取唯一值 */
        boolean supportGetDistinctValuePushDown = false;
        // The fast path applies only when there are no filters, since collectDistinctValue reads
        // whole columns and takes no filters, and only when exactly one field exists.
        if (filters == null || filters.isEmpty()) {
            // 只有一个存在的字段时才支持
            if (exsitField.size() == 1) {
                DSFieldKey existField = null;
                int index = -1;
                // fields may hold null entries; the first non-null key is the field to collect,
                // and its position and the list size are passed on.
                for (int i = 0; i < fields.size(); i++) {
                    DSFieldKey key = fields.get(i);
                    if (key != null) {
                        existField = key;
                        index = i;
                        break;
                    }
                }
                if (existField != null) {
                    supportGetDistinctValuePushDown = collectDistinctValue(valueCollecter, existField, index, fields.size());

                }
            }
        }
        /** 从iterator遍历获取值 */
        if (!supportGetDistinctValuePushDown) {
            // Taken when filters are present, when the number of existing fields is not one, or
            // when the fast read reports no support.
            IDataIterator dataIterator = this.iterator();
            collectDistinctValueWithIterator(dataIterator, valueCollecter, fields, exsitField, filters);
        }
    }

    @Override
    public MetaInfo getMetaInfo() {
        return _metaInfo;
    }

    @Override
    public DSMeta getMeta() {
        // Built on the first call and cached, so later calls return the same DSMeta.
        if (_dSMeta == null) {
            _dSMeta = new DSMeta();

            List<DSMetaProperty> properties = new ArrayList<DSMetaProperty>(_metaInfo.getSize());
            int c = _metaInfo.getSize();
            for (int i = 0; i < c; i++) {
                String name = _metaInfo.getFieldName(i);
                String displayName = _metaInfo.getFieldDisplayName(i);
                DataType dataType = _metaInfo.getFieldDataType(i);
                Boolean fieldIsHide = _metaInfo.getFieldIsHides(i);

                // One property per MetaInfo field, in MetaInfo order, carrying the name, display
                // name, type, hidden flag and precision; the fourth argument is always null here.
                properties.add(new DSMetaProperty(name, displayName, dataType, null, fieldIsHide, _metaInfo
                        .getPrecision(i)));
            }

            // All properties go into a single entity, along with the sub-views, view items and
            // parent-child dimensions taken from MetaInfo.
            DSMetaEntity dsme = DSMetaEntity.createInstanceForSingleMode(properties);
            dsme.setSubViews(_metaInfo.getSubViews());
            dsme.setViewItems(_metaInfo.getViewItems());
            dsme.setParentChildDimensions(_metaInfo.getDsParentChildDimensions());

            List<DSMetaEntity> dsmes = new ArrayList<DSMetaEntity>();
            dsmes.add(dsme);
            _dSMeta.setEntities(dsmes);

            _dSMeta.setEliminations(_metaInfo.getEliminations());
        }
        return _dSMeta;
    }
}
