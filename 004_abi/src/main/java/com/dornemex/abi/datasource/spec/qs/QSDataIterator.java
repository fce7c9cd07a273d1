/*
 * Streams rows out of one or more columnar files, reading only the columns chosen in init and
 * turning each record into a map from field name to value. The second constructor takes the column
 * names, the primitive types and the MetaInfo from the first file. initImpl then builds the column
 * projection and keeps the filters. hasNextRowImpl opens files one by one, converts each record
 * with the data handler for each field's type, and skips rows that fail the filters, holding one
 * accepted row ahead in nextRow. nextRowImpl hands that row out, and closeImpl releases the open
 * stream.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourceAccessException;
import com.dornemex.abi.datasource.io.IMutiFileSupport;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.meta.MetaInfoDecodeUtil;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSContinuousFilter;
import com.dornemex.abi.datasource.model.filter.UnderDSDiscreteFilter;
import com.dornemex.abi.datasource.spec.AbstractDataIterator;
import com.dornemex.abi.datasource.spec.qsdatahandler.IQsDataHandlerFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.util.CloseUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import q.storage.columnar.QingStorageRecordReader;
import q.storage.columnar.api.impl.QingStorageReadSupport;
import q.storage.columnar.metadata.FileMetaData;
import q.storage.columnar.util.QingStorageUtils;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * 逐行读取列存数据文件（多文件数据源按文件顺序读取）：只读取所需字段的列，
 * 值由数据处理者按字段类型转换；离散和连续过滤条件在读取时应用
 */
public class QSDataIterator extends AbstractDataIterator {

    private final IFileVisitor dataFile;

    private final List<String> qsFieldNames;

    private final List<PrimitiveType> qsFieldPrimTypes;

    private final IQsDataHandlerFactory dataHandlerFactory;

    /**
     * Captured at construction and passed to the interrupt check on every read step, so cancelling
     * that request stops the loop.
     */
    private final ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();

    private MessageType requestedSchema;

    /**
     * Schema indexes of the columns read. Position i in a projected record holds field
     * selectedIndexes[i].
     */
    private int[] selectedIndexes;

    private List<IPushdownFilter> rowFilters = new ArrayList<>();

    /**
     * Index of the next file to open, not of the one open now.
     */
    private int currentFileIndex;

    private ABIInputStream inputStream;

    private QingStorageRecordReader reader;

    /**
     * A row already read and accepted by the filters, waiting to be returned. It is null when none
     * is held.
     */
    private Map<String, Object> nextRow;

    public QSDataIterator(IFileVisitor dataFile, MetaInfo metaInfo, long rowCount, List<String> qsFieldNames,
            List<PrimitiveType> qsFieldPrimTypes, IQsDataHandlerFactory dataHandlerFactory) {
        super(metaInfo);
        this.dataFile = dataFile;
        this.qsFieldNames = qsFieldNames;
        this.qsFieldPrimTypes = qsFieldPrimTypes;
        this.dataHandlerFactory = dataHandlerFactory;
    }

    /**
     * Reads the schema and the metadata from the first file.
     */
    public QSDataIterator(IFileVisitor dataFile, IQsDataHandlerFactory dataHandlerFactory)
            throws AbstractDataSourceException {
        super(null);
        this.dataFile = dataFile;
        this.dataHandlerFactory = dataHandlerFactory;
        this.qsFieldNames = new ArrayList<>();
        this.qsFieldPrimTypes = new ArrayList<>();
        // A multi-file source is pointed at its first file before its input stream is taken.
        if (dataFile instanceof IMutiFileSupport) {
            ((IMutiFileSupport) dataFile).setCurrentFile(0);
        }
        try {
            FileMetaData fileMetaData = QingStorageUtils.readQingStorageMetaData(
                    new QSInputstream(dataFile.getInputStream()), true);
            for (Type type : fileMetaData.getSchema().getFields()) {
                qsFieldNames.add(type.getName());
                // Names and types are added in schema order, so one index means the same column in
                // both lists and in the metadata.
                qsFieldPrimTypes.add(type.asPrimitiveType());
            }
            // When the file has no entry under the key, decode gets null and _metaInfo stays null.
            _metaInfo = MetaInfoDecodeUtil.decode(fileMetaData.getKeyValueMetaData()
                    .get(QSDataSourceWriter.EXTRA_META_DATA_KEY));
        } catch (IOException e) {
            throw new DataSourceAccessException(e);
        }
    }

    @Override
    protected void initImpl(Set<DSFieldKey> fields, Set<IPushdownFilter> filters)
            throws AbstractDataSourceException, InterruptedException {
        // _interestingFieldIndexs comes from the superclass and lists the schema indexes of the
        // needed fields. Their order sets the column order of the projection and of every record
        // read.
        selectedIndexes = new int[_interestingFieldIndexs.size()];
        List<Type> columns = new ArrayList<>(selectedIndexes.length);
        for (int i = 0; i < selectedIndexes.length; i++) {
            selectedIndexes[i] = _interestingFieldIndexs.get(i);
            columns.add(qsFieldPrimTypes.get(selectedIndexes[i]));
        }
        // When no fields are needed, the requested schema is null, and that null is passed to the
        // reader as it is.
        requestedSchema = columns.isEmpty() ? null : new MessageType("envelope", columns);
        // The filters are copied into a list, and a null set means no filtering.
        rowFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
        // Resetting the index makes reading start again from the first file.
        currentFileIndex = 0;
        nextRow = null;
    }

    @Override
    protected boolean hasNextRowImpl() throws AbstractDataSourceException, InterruptedException {
        // _hasData is kept by the superclass. When it is false, no file is opened at all.
        if (!_hasData) {
            return false;
        }
        // The loop runs until a row passes the filters or the files run out. A rejected row and an
        // end of file both go round the loop again.
        while (nextRow == null) {
            // The check runs once per record, so a cancelled request stops even during a long run
            // of rejected rows.
            ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
            try {
                // A null reader means no file is open, so the next one is opened. Once every file
                // has been used, the method returns false.
                if (reader == null && !openNextFile()) {
                    return false;
                }
                if (reader.nextKeyValue()) {
                    Map<String, Object> row = readRow(reader.getCurrentValue());
                    if (accept(row)) {
                        nextRow = row;
                    }
                } else {
                    // At the end of a file, closing sets reader to null, so the next pass opens
                    // the following file.
                    closeCurrentFile();
                }
            } catch (IOException e) {
                throw new DataSourceAccessException(e);
            }
        }
        return true;
    }

    @Override
    protected Map<String, Object> nextRowImpl() throws AbstractDataSourceException, InterruptedException {
        // When a row is already held, hasNextRowImpl returns true at once. Otherwise it reads
        // ahead until it finds one.
        if (!hasNextRowImpl()) {
            return null;
        }
        Map<String, Object> row = nextRow;
        // The held row is cleared so that the next call reads a new row.
        nextRow = null;
        return row;
    }

    /**
     * 不支持：总是只读取init给定的字段
     */
    @Override
    public void setAllFieldsNeeded(boolean isAllFieldsNeeded) {
    }

    @Override
    protected void closeImpl() {
        closeCurrentFile();
    }

    private boolean openNextFile() throws IOException {
        // A source without multi-file support counts as a single file.
        int fileCount = dataFile instanceof IMutiFileSupport ? ((IMutiFileSupport) dataFile).getFileCount() : 1;
        if (currentFileIndex >= fileCount) {
            return false;
        }
        if (dataFile instanceof IMutiFileSupport) {
            ((IMutiFileSupport) dataFile).setCurrentFile(currentFileIndex);
        }
        // The index moves on before the file is opened, so it always names the next file to open.
        currentFileIndex++;
        inputStream = dataFile.getInputStream();
        reader = new QingStorageRecordReader(new QingStorageReadSupport());
        reader.initialize(new QSInputstream(inputStream), requestedSchema);
        return true;
    }

    private void closeCurrentFile() {
        reader = null;
        CloseUtil.close(inputStream);
        inputStream = null;
    }

    private Map<String, Object> readRow(Group group) {
        // The capacity is twice the column count, so with the default load factor of 0.75 the map
        // never rehashes while the row is filled.
        Map<String, Object> row = new HashMap<>(selectedIndexes.length * 2);
        for (int pos = 0; pos < selectedIndexes.length; pos++) {
            int fieldIndex = selectedIndexes[pos];
            Object value = null;
            // A record with no value for a column (repetition count 0) gives null for that field,
            // and no handler is called.
            if (group.getFieldRepetitionCount(pos) > 0) {
                // The data type is looked up by schema index, but the value is read at pos, its
                // place in the projected record. For example, if fields 2 and 5 are requested, pos
                // 1 reads the column of field 5.
                DataType dataType = _metaInfo.getFieldDataType(fieldIndex);
                value = dataHandlerFactory.getDataHandler(dataType).handle(group, pos, dataType);
            }
            // accept looks values up by toFullName, so a filter finds its value only where that
            // name equals this metadata name.
            row.put(_metaInfo.getFieldName(fieldIndex), value);
        }
        return row;
    }

    /**
     * Applies the plain discrete filters (selected values, include or exclude) and the numeric or
     * date range filters; other filter forms are left to the caller.
     */
    private boolean accept(Map<String, Object> row) {
        for (IPushdownFilter filter : rowFilters) {
            if (filter instanceof UnderDSDiscreteFilter) {
                UnderDSDiscreteFilter discrete = (UnderDSDiscreteFilter) filter;
                // Discrete filters that have a part value or are in WILDCARD mode never reject a
                // row here.
                if (discrete.getPartValue() != null || "WILDCARD".equals(discrete.getFilterMode())) {
                    continue;
                }
                Object value = row.get(discrete.getField().toFullName());
                // A null selection counts as empty, so every row misses: an include filter then
                // drops all rows and an exclude filter keeps them all.
                List<String> selected = discrete.getSelected() == null ? new ArrayList<>() : discrete.getSelected();
                // Values are matched as text through toText, so a BigDecimal 5.0 matches the
                // selected string "5".
                boolean hit = new HashSet<>(selected).contains(toText(value));
                // The row is dropped when hit equals isExclude: an include filter drops a miss and
                // an exclude filter drops a hit.
                if (hit == discrete.isExclude()) {
                    return false;
                }
            } else if (filter instanceof UnderDSContinuousFilter) {
                UnderDSContinuousFilter range = (UnderDSContinuousFilter) filter;
                // Continuous filters in SELECT date mode never reject a row here.
                if (range.getEffectiveDateMode() != null && "SELECT".equals(range.getEffectiveDateMode())) {
                    continue;
                }
                Object value = row.get(range.getField().toFullName());
                // A null value passes only if the filter contains nulls, and then the bounds are
                // not checked.
                if (value == null) {
                    if (!range.isContainNull()) {
                        return false;
                    }
                    continue;
                }
                // A null result (no floor, or types that can't be compared) sets no lower limit.
                // With a floor of 10 that is not inclusive, the value 10 compares to 0 and is
                // dropped, while 11 compares to 1 and stays.
                Integer lower = compare(value, range.getFloor());
                if (lower != null && (lower < 0 || lower == 0 && !range.isFloorInclusiveEffective())) {
                    return false;
                }
                Integer upper = compare(value, range.getCeiling());
                // The ceiling works the same way mirrored: with a ceiling of 20 that is inclusive,
                // 20 stays and 21 is dropped.
                if (upper != null && (upper > 0 || upper == 0 && !range.isCeilingInclusiveEffective())) {
                    return false;
                }
            }
        }
        // Filters of any other class are not checked here and never reject a row.
        return true;
    }

    private static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // stripTrailingZeros followed by toPlainString turns 1.50 into "1.5" and 1E+2 into
            // "100".
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    /**
     * Compares a row value with a bound; null when there is no bound or the two can't be compared.
     */
    private static Integer compare(Object value, Object bound) {
        if (bound == null) {
            return null;
        }
        // A date bound compares by epoch milliseconds, and a numeric row value is taken as
        // milliseconds already.
        if (bound instanceof Calendar) {
            long millis;
            if (value instanceof Calendar) {
                millis = ((Calendar) value).getTimeInMillis();
            } else if (value instanceof Number) {
                millis = ((Number) value).longValue();
            } else {
                return null;
            }
            return Long.compare(millis, ((Calendar) bound).getTimeInMillis());
        }
        if (bound instanceof BigDecimal && value instanceof Number) {
            // Numbers that are not BigDecimal go through their toString, so a Double 0.1 becomes
            // exactly 0.1 and not its binary expansion.
            BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            return number.compareTo((BigDecimal) bound);
        }
        // Any other pair of types gives null, which accept treats as being within the bound.
        return null;
    }
}
