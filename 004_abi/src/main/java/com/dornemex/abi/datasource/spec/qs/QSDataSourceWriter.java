/*
 * Turns rows of Java objects into columnar records and writes them to one data file through
 * QingStorageWriterWrapper. start(MetaInfo) stores the column types. The first writeData builds a
 * schema with one optional column per field, named by its index, and opens the wrapper. Each value
 * is converted by a RecordSetter chosen by its column's DataType: DATE, DATETIME and INT become
 * INT64, NUMBER becomes a fixed-length encoded decimal, and other types become text. Calls are
 * expected in the order start, writeData any number of times, finishWriteData, then close, and
 * registered close listeners are notified before the wrapper finishes or closes.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataSourceCloseListener;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.IQsDataSourceClosable;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import q.storage.columnar.api.impl.QingStorageRecord;
import q.storage.columnar.util.QingStorageUtils;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

/**
 * 列存数据写入器
 * 
 */
public class QSDataSourceWriter implements IDataSourceWriter, IQsDataSourceClosable {

    /**
     * Maps each column DataType to the converter used for it. It is filled once in the static
     * block and only read afterwards, with DATE and DATETIME sharing one setter and STRING and
     * BOOLEAN sharing another.
     */
    private static Map<DataType, RecordSetter> RECORDSETTERMAP = new HashMap<DataType, QSDataSourceWriter.RecordSetter>();
    /**BigDecimal编码后的byte数组默认长度*/
    public static final int BIG_DECIMAL_LENGTH;
    /**数据文件后缀*/
    public static final String QS = ".QS";
    /**
     * Key under which QingStorageWriterWrapper stores the encoded MetaInfo in the file's extra
     * metadata.
     */
    public static final String EXTRA_META_DATA_KEY = ".metadata.";
    /**
     * Created lazily by the private start(), so it is null before the first write and again after
     * close.
     */
    private QingStorageWriterWrapper _recordWriter;
    /**
     * Set by the first writeData; finishWriteData uses it to decide whether the wrapper still has
     * to be created for an empty result.
     */
    private boolean _hasData;
    private MetaInfo _metaInfo;
    private IFile _dataFile;
    /**
     * Built from _metaInfo when the wrapper is opened, and every record is created against it.
     */
    private MessageType _recordSchema;
    /**
     * Column types from the MetaInfo, indexed like the row arrays; the size is cached for the
     * per-row loops.
     */
    private List<DataType> _tempFieldTypesForWrite;
    private int _tempFieldTypesForWriteSize;
    
    @Override
    public void addBeforeCloseListener(IDataSourceCloseListener listener){
        // Listeners added here are called by the next notifyCloseBefore, which then empties the
        // list.
        _closeListeners.add(listener);
    }

    static {
        DateRecordSetter dateRecordSetter = new DateRecordSetter();
        RECORDSETTERMAP.put(DataType.DATE, dateRecordSetter);
        RECORDSETTERMAP.put(DataType.DATETIME, dateRecordSetter);

        IntRecordSetter intRecordSetter = new IntRecordSetter();
        RECORDSETTERMAP.put(DataType.INT, intRecordSetter);

        NumberRecordSetter numberRecordSetter = new NumberRecordSetter();
        RECORDSETTERMAP.put(DataType.NUMBER, numberRecordSetter);

        StringRecordSetter stringRecordSetter = new StringRecordSetter();
        RECORDSETTERMAP.put(DataType.STRING, stringRecordSetter);
        RECORDSETTERMAP.put(DataType.BOOLEAN, stringRecordSetter);
        
        // Read once when the class loads. It is the minimum declared width of a NUMBER column and
        // the minimum width returned by getBigDecimalToByteLength.
        BIG_DECIMAL_LENGTH = SystemPropertyUtil.getInt(SystemProperties.QS_ENCODE_NUM_LENGTH);
    }

    /**
     * 
     * @param dataFile 数据文件
     */
    public QSDataSourceWriter(IFile dataFile) {
        this._dataFile = dataFile;
    }

    /*
     * (non-Javadoc)
     * @see com.dornemex.abi.datasource.spec.IDataSourceWriter#start(com.dornemex.abi.datasource.meta.MetaInfo)
     */
    @Override
    public void start(MetaInfo metaInfo) {
        // Only records the metadata; the file is not opened until the first writeData or
        // finishWriteData.
        _metaInfo = metaInfo;
        _tempFieldTypesForWrite = metaInfo.getFieldDataTypes();
        _tempFieldTypesForWriteSize = _tempFieldTypesForWrite.size();
    }

    /**
     * 根据元数据构建列存schema
     */
    private MessageType createMessageType(){
        // Without metadata there is no schema; the private start() checks for this first and
        // throws instead.
        if (_metaInfo == null) {
            return null;
        }
        PrimitiveType[] columns = new PrimitiveType[_tempFieldTypesForWriteSize];
        for (int index = 0; index < _tempFieldTypesForWriteSize; index++) {
            DataType dataType = _tempFieldTypesForWrite.get(index);
            String fieldId = getFieldID(index);
            // DateRecordSetter stores DATE and DATETIME values as a long count of milliseconds, so
            // they share the INT64 type with INT.
            if (DataType.DATE == dataType || DataType.DATETIME == dataType) {
                columns[index] = new PrimitiveType(Type.Repetition.OPTIONAL, PrimitiveType.PrimitiveTypeName.INT64, fieldId);
            }
            else if (DataType.NUMBER == dataType) {
                // NUMBER columns are fixed-length byte arrays, sized from the field precision and
                // never below BIG_DECIMAL_LENGTH bytes.
                columns[index] = new PrimitiveType(Type.Repetition.OPTIONAL,
                        PrimitiveType.PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY,
                        NumberRecordSetter.getBigDecimalToByteLength(_metaInfo.getPrecision(index)),
                        fieldId);
            }
            else if (DataType.INT == dataType) {
                columns[index] = new PrimitiveType(Type.Repetition.OPTIONAL, PrimitiveType.PrimitiveTypeName.INT64, fieldId);
            }
            else {
                // STRING, BOOLEAN and any other type become binary columns filled with the value's
                // text.
                columns[index] = new PrimitiveType(Type.Repetition.OPTIONAL, PrimitiveType.PrimitiveTypeName.BINARY, fieldId);
            }
        }
        // For three columns typed INT, STRING, NUMBER, the schema is a group named envelope with
        // optional columns "0" (INT64), "1" (BINARY) and "2" (fixed-length byte array).
        return new MessageType("envelope", columns);
    }

    private String getFieldID(int index) {
        // Column names are the zero-based index as text, so column 3 is named "3".
        return index+"";
    }

    private void start() throws DataSourcePersistenceException {
        // Opens at most once; later calls return at once and keep the existing schema.
        if (_recordWriter != null) {
            return;
        }
        if (_metaInfo == null) {
            throw new DataSourcePersistenceException("no metainfo");
        }
        _recordSchema = createMessageType();
        // The wrapper's constructor creates the file writer and starts the columnar file, so an IO
        // failure surfaces here.
        _recordWriter = new QingStorageWriterWrapper(this._dataFile, _recordSchema, _metaInfo);
    }

    @Override
    public void writeData(Object[] row) throws DataSourcePersistenceException, InterruptedException {
        if (_recordWriter == null) {
            start();
        }
        // Marked before conversion, so a row that then fails to convert or write still counts as
        // data for finishWriteData.
        _hasData = true;
        QingStorageRecord record = createQingStorageRecord(row);

        try {
            _recordWriter.write(record);
        }
        catch (Exception e) {
            // Any exception from the wrapper's write, including an InterruptedException or a
            // persistence exception, is wrapped in a new DataSourcePersistenceException.
            throw new DataSourcePersistenceException(e);
        }
    }

    /**
     * 根据对象构建列存记录
     * @param row 数据行
     */
    protected QingStorageRecord createQingStorageRecord(Object[] row)
                                                                     throws DataSourcePersistenceException {
        // The row must hold at least one value per column, because values are read by column
        // index.
        QingStorageRecord record = new QingStorageRecord(_recordSchema);
        for (int index = 0; index < _tempFieldTypesForWriteSize; index++) {
            Object oValue = row[index];
            // A null value leaves the optional column unset, so it is read back as null.
            if (oValue == null) {
                continue;
            }
            DataType dataType = _tempFieldTypesForWrite.get(index);
            RecordSetter recordSetter = RECORDSETTERMAP.get(dataType);
            // The precision is passed to every setter, but only NumberRecordSetter uses it.
            recordSetter.addRecord(record, index, oValue,_metaInfo.getPrecision(index));
        }
        return record;
    }

    @Override
    public void finishWriteData() throws DataSourcePersistenceException {
        // Runs at most once; later calls return without notifying listeners or touching the
        // wrapper.
        if (finishedWriteData) {
            return ;
        }
        finishedWriteData = true;
        DataSourcePersistenceException dataSourcePersistenceException = null;
        // With no rows written, the wrapper is still created, so the file gets its schema and
        // metadata. A start failure is kept and thrown at the end.
        if (!_hasData) {
            try {
                start();
            }
            catch (DataSourcePersistenceException e) {
                dataSourcePersistenceException = e;
            }
        }

        if (null != _recordWriter) {
            // Listeners receive the wrapper before its record writer is closed.
            this.notifyCloseBefore();
            _recordWriter.finishWriteData();
        }

        if (dataSourcePersistenceException != null) {
            throw dataSourcePersistenceException;
        }
    }

    @Override
    public void close(Exception exception) {
        // The wrapper reference is dropped after closing, so a second close does nothing.
        if (null != _recordWriter) {
            this.notifyCloseBefore(); 
             _recordWriter.close(exception);
             _recordWriter = null;
        }
    }

    private void notifyCloseBefore() {
        // One try covers the whole loop, so an exception from a listener is logged and the
        // listeners after it are not called.
        try{
            for(IDataSourceCloseListener closeListener : _closeListeners){
                closeListener.doCloseBefore(_recordWriter);               
            }
        }catch(Exception ex){
            LogUtil.error("listnener handle error before close", ex);
        }      
        // Cleared even after an error, so these listeners are not called again by a later
        // finishWriteData or close.
        _closeListeners.clear();
    }
    /**
     * Stores whole numbers as longs, accepting Long, Short, Integer, Byte and BigDecimal values.
     */
    static class IntRecordSetter implements RecordSetter {

        @Override
        public void addRecord(QingStorageRecord record, int index, Object oValue,int precision)
                                                                    throws DataSourcePersistenceException {
            Long v = null;
            try {
                if (oValue instanceof Long) {
                    v = (Long) oValue;
                }
                else if( oValue instanceof Short){
                    v = new Long(((Short)oValue).longValue());
                }
                if (oValue instanceof Integer) {
                    v = new Long(((Integer) oValue).longValue());
                }
                if (oValue instanceof Byte) {
                    v = new Long(((Byte) oValue).longValue());
                }
                if (oValue instanceof BigDecimal) {
                    // BigDecimal.longValue drops any fraction, so 12.9 is stored as 12.
                    v = new Long(((BigDecimal) oValue).longValue());
                }
            }
            catch (Exception e) {
                throw new DataSourcePersistenceException("can not encode bigDecimal to byte[]:"
                                                         + oValue, e);
            }
            // Any other type, such as Double, leaves v null and is rejected here.
            if (v == null) {
                throw new DataSourcePersistenceException("Expected " + oValue.toString()
                                                        + " to be a Number, but a "
                                                        + oValue.getClass().getName());
            }
            record.add(index, v.longValue());
        }

    }


    /**
     * Encodes numbers as fixed-length byte arrays whose width matches the NUMBER column in the
     * schema.
     */
    static class NumberRecordSetter implements RecordSetter {

        /**
         * Caches the computed length per precision before the clamp to BIG_DECIMAL_LENGTH is
         * applied.
         */
        private static final Map<Integer,Integer> decimalByteLength = new ConcurrentHashMap<Integer, Integer>(8);
        
        @Override
        public void addRecord(QingStorageRecord record, int index, Object oValue,int precision)
                                                                    throws DataSourcePersistenceException {
            BigDecimal v = null;
            if (oValue instanceof BigDecimal) {
                v = (BigDecimal) oValue;
            }
            else if (oValue instanceof Number) {
                // Other Number types go through their string form, so a Double 0.1 becomes exactly
                // 0.1 rather than its binary expansion.
                v = new BigDecimal(oValue.toString());
            }
            else {
                throw new DataSourcePersistenceException("Expected " + oValue.toString()
                                                        + " to be a Number,but a "
                                                        + oValue.getClass().getName());
            }
            int byteLength = getBigDecimalToByteLength(precision);
            byte[] encode = null;
            try {
                // The encoded width equals the schema column width, because both come from
                // getBigDecimalToByteLength with the same precision.
                encode = QingStorageUtils.encodeBigDecimal(v,byteLength);
            }
            catch (Exception e) {
                throw new DataSourcePersistenceException("can not encode bigDecimal to byte[]:"
                                                         + oValue, e);
            }
            record.add(index, Binary.fromConstantByteArray(encode));
        }
        
        /**
         * Returns BIG_DECIMAL_LENGTH for a precision of zero or less, and otherwise the larger of
         * BIG_DECIMAL_LENGTH and the computed length.
         */
        public static int getBigDecimalToByteLength(int precision) {
            if (precision <= 0) {
                return BIG_DECIMAL_LENGTH;
            }
            Integer byteLength = decimalByteLength.get(precision);
            if (byteLength == null) {
                // The largest unscaled value with precision digits, for example 9999999999 for
                // precision 10.
                BigInteger maxValue = new BigInteger(StringUtils.repeat("9", precision));
                // Precision 10 gives a bitLength of 34, so 34 / 8 = 4, and 4 + 1 + 4 = 9 bytes;
                // precision 38 gives 127 / 8 + 5 = 20 bytes.
                byteLength = maxValue.bitLength() / 8 + 1 + 4;
                // Callers running at the same time may compute the same length twice, and both
                // store the same value.
                decimalByteLength.put(precision, byteLength);
            }
            if (byteLength <= BIG_DECIMAL_LENGTH) {
                return BIG_DECIMAL_LENGTH;
            }
            return byteLength;
        }
    }

    /**
     * Writes the value's text; BOOLEAN values go through here too, as their toString form.
     */
    static class StringRecordSetter implements RecordSetter {

        @Override
        public void addRecord(QingStorageRecord record, int index, Object oValue,int precision)
                                                                    throws DataSourcePersistenceException {
            String value = oValue.toString();
            // An empty string is left unset, so it is read back as null rather than as empty text.
            if (value.length() > 0) {
                record.add(index, value);
            }
        }

    }

    static class DateRecordSetter implements RecordSetter {

        @Override
        public void addRecord(QingStorageRecord record, int index, Object oValue,int precision)
                                                                    throws DataSourcePersistenceException {
            // A Long is stored as it is; Date and Calendar are converted to their millisecond
            // time, and any other type is rejected with its column index.
            if (oValue instanceof Long) {
                record.add(index, ((Long) oValue).longValue());
            }
            else if (oValue instanceof Date) {
                long value = ((Date) oValue).getTime();
                record.add(index, value);
            }
            else if (oValue instanceof Calendar) {
                long value = ((Calendar) oValue).getTimeInMillis();
                record.add(index, value);
            }
            else {
                throw new DataSourcePersistenceException(
                                                         "Expected " + oValue.toString()
                                                                                 + " to be a Date,but a "
                                                                                 + oValue.getClass().getName()
                                                                                 + " at column index:"
                                                                                 + index);
            }
        }
    }


    /**
     * 值设置
     *
     */
    interface RecordSetter {

        /**
         * 添加数据值
         * @param precision 精度
         */
        void addRecord(QingStorageRecord record, int index, Object oValue,int precision)
                                                                            throws DataSourcePersistenceException;

    }
    
    /**
     * Initialized with each instance, so the list exists before any listener is added.
     */
    private List<IDataSourceCloseListener> _closeListeners = new ArrayList<IDataSourceCloseListener>();
    
    /**
     * Guards finishWriteData against running twice.
     */
    private boolean finishedWriteData = false;
}
