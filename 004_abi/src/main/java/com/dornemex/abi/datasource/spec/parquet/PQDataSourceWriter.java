/*
 * Writes rows of Java values into a local Parquet file whose columns are described by a MetaInfo.
 * start(MetaInfo) must run first: it builds a schema with one optional column per field, choosing
 * the physical type from each DataType and, for INT, from the field's precision. The first
 * writeData opens a ParquetWriter over the file. Each row then becomes a Group filled by per-type
 * setters from a shared static map, and these must choose the same int or long width as the
 * schema. finishWriteData finalizes the file once, producing a schema-only file if no row was
 * written, while close(Exception) closes any writer still open without throwing.
 */
package com.dornemex.abi.datasource.spec.parquet;

import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataSourceCloseListener;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.example.GroupWriteSupport;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;

public class PQDataSourceWriter implements IDataSourceWriter {

    /**
     * Maps each DataType to its setter and is filled once by the static block. The setters hold no
     * state, so one instance of each serves every writer.
     */
    private static Map<DataType, RecordSetter> RECORDSETTERMAP = new HashMap<>();
    /**
     * Stays null until the first writeData or finishWriteData opens it, and is reset to null after
     * closing so that later close calls do nothing.
     */
    private ParquetWriter<Group> _recordWriter;
    /**
     * Set by writeData. finishWriteData reads it to decide whether to open the writer only to emit
     * a file with no rows.
     */
    private boolean _hasData;
    
    private MetaInfo _metaInfo;
    private MessageType _recordSchema;
    /**
     * Column types in column order. Position i here, in the schema and in every record passed to
     * writeData must refer to the same field.
     */
    private List<DataType> _fieldTypesForWrite;
    private int _fieldTypesForWriteSize;
    
    /**
     * Writes oValue into column index of group, using precision where the stored width depends on
     * it. A null value adds nothing, which is valid because every schema column is optional.
     */
    interface RecordSetter {
        void addRecord(Group group, int index, Object oValue, int precision) throws DataSourcePersistenceException;
    }

    static class DateRecordSetter implements RecordSetter {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
        /**
         * Captured once at class load, so a later change to the JVM default time zone is not seen
         * by this setter.
         */
        private static final TimeZone LOCAL_TZ = TimeZone.getDefault();
        
        @Override
        public void addRecord(Group group, int index, Object oValue, int precision) throws DataSourcePersistenceException {
            if (oValue == null) {
                return;
            }
            long millis;
            if (oValue instanceof Long) {
                millis = (Long)oValue;
            }
            else if (oValue instanceof java.util.Date) {
                millis = ((java.util.Date)oValue).getTime();
            }
            else if (oValue instanceof Calendar) {
                millis = ((Calendar)oValue).getTimeInMillis();
            }
            else {
                throw new DataSourcePersistenceException("Expected " + oValue + " to be a Date, but a " + oValue.getClass().getName() + " at column index:" + index);
            }
            // Shifts the UTC instant to local wall-clock time so that the day number is the local
            // calendar day. For example, with a UTC+8 offset of 28,800,000, the value 57,600,000
            // (16:00 UTC on 1 Jan 1970) becomes 86,400,000, which is day 1 (2 Jan).
            millis += LOCAL_TZ.getOffset(millis);
            // 向下取整，保证1970年之前的日期也落在正确的一天
            int days = (int) Math.floorDiv(millis, MILLIS_PER_DAY);
            group.add(index, days);
        }
    }
    
    /**
     * Produces the INT64 millisecond value for the DATETIME column, whose timestamp annotation is
     * not adjusted to UTC.
     */
    static class DateTimeRecordSetter implements RecordSetter {
        private static final TimeZone LOCAL_TZ = TimeZone.getDefault();

        @Override
        public void addRecord(Group group, int index, Object oValue, int precision) throws DataSourcePersistenceException {
            if (oValue == null) {
                return;
            }
            long millis;
            if (oValue instanceof Long) {
                millis = (Long)oValue;
            }
            else if (oValue instanceof java.util.Date) {
                millis = ((java.util.Date)oValue).getTime();
            }
            else if (oValue instanceof Calendar) {
                millis = ((Calendar)oValue).getTimeInMillis();
            }
            else {
                throw new DataSourcePersistenceException("Expected " + oValue + " to be a Date, but a " + oValue.getClass().getName() + " at column index:" + index);
            }
            // Applies the same local offset as the DATE setter, so the stored number reads as the
            // wall-clock time in this JVM's zone rather than as a UTC instant.
            millis += LOCAL_TZ.getOffset(millis);
            group.add(index, millis);
        }
    }
    
    /**
     * Accepts only Long, Short, Integer, Byte or BigDecimal. Any other type, including Double,
     * ends with the exception below.
     */
    static class IntRecordSetter implements RecordSetter {
        @Override
        public void addRecord(Group group, int index, Object oValue, int precision) throws DataSourcePersistenceException {
            if (oValue == null) {
                return;
            }
            Long v = null;
            if (oValue instanceof Long) {
                v = (Long)oValue;
            }
            else if (oValue instanceof Short) {
                v = (long)((Short)oValue);
            }
            else if (oValue instanceof Integer) {
                v = (long)((Integer)oValue);
            }
            else if (oValue instanceof Byte) {
                v = (long)((Byte)oValue);
                
            }
            else if (oValue instanceof BigDecimal) {
                // Any fraction is dropped, so 12.7 is stored as 12.
                v = ((BigDecimal)oValue).longValue();
            }
            if (v == null) {
                throw new DataSourcePersistenceException("Expected " + oValue + " to be a Number, but a " + oValue.getClass().getName());
            }
            // Uses the same threshold of 9 as createField, so the Java type added (int or long)
            // matches the column's INT32 or INT64 type. intValue keeps only the low 32 bits of a
            // larger long.
            if (precision <= 9) {
                group.add(index, v.intValue());
            }
            else {
                group.add(index, v.longValue());
            }
        }
    }

    /**
     * NUMBER columns are DOUBLE. A Number that is not a BigDecimal passes through its decimal
     * string form before doubleValue, and digits beyond double precision are lost.
     */
    static class NumberRecordSetter implements RecordSetter {
        @Override
        public void addRecord(Group group, int index, Object oValue, int precision) throws DataSourcePersistenceException {
            if (oValue == null) {
                return;
            }
            BigDecimal v;
            if (oValue instanceof BigDecimal) {
                v = (BigDecimal)oValue;
            }
            else if (oValue instanceof Number) {
                v = new BigDecimal(oValue.toString());
            }
            else {
                throw new DataSourcePersistenceException("Expected " + oValue + " to be a Number, but a " + oValue.getClass().getName());
            }
            group.add(index, v.doubleValue());
        }
    }

    /**
     * Accepts any non-null object and stores its toString form.
     */
    static class StringRecordSetter implements RecordSetter {
        @Override
        public void addRecord(Group group, int index, Object oValue, int precision) throws DataSourcePersistenceException {
            if (oValue == null) {
                return;
            }
            String value = oValue.toString();
            group.add(index, value);
        }
    }
    
    static class BooleanRecordSetter implements RecordSetter {
        @Override
        public void addRecord(Group group, int index, Object oValue, int precision) throws DataSourcePersistenceException {
            if (oValue == null) {
                return;
            }
            boolean value;
            if (oValue instanceof Boolean) {
                value = (Boolean)oValue;
            }
            else {
                // parseBoolean returns true only for "true" in any letter case, so strings such as
                // "1" or "yes" are stored as false.
                value = Boolean.parseBoolean(oValue.toString());
            }
            group.add(index, value);
        }
    }

    static {
        // Registers a setter for DATE, DATETIME, INT, NUMBER, STRING and BOOLEAN.
        DateRecordSetter dateRecordSetter = new DateRecordSetter();
        RECORDSETTERMAP.put(DataType.DATE, dateRecordSetter);
        DateTimeRecordSetter dateTimeRecordSetter = new DateTimeRecordSetter();
        RECORDSETTERMAP.put(DataType.DATETIME, dateTimeRecordSetter);
        IntRecordSetter intRecordSetter = new IntRecordSetter();
        RECORDSETTERMAP.put(DataType.INT, intRecordSetter);
        NumberRecordSetter numberRecordSetter = new NumberRecordSetter();
        RECORDSETTERMAP.put(DataType.NUMBER, numberRecordSetter);
        StringRecordSetter stringRecordSetter = new StringRecordSetter();
        RECORDSETTERMAP.put(DataType.STRING, stringRecordSetter);
        BooleanRecordSetter booleanRecordSetter = new BooleanRecordSetter();
        RECORDSETTERMAP.put(DataType.BOOLEAN, booleanRecordSetter);
    }

    /**
     * Uses the given file as it is, with no extension added.
     */
    public PQDataSourceWriter(File parquetFile) {
        this._dataFile = parquetFile;
    }
    
    public PQDataSourceWriter(String filePath) {
        // The extension check ignores case, so "out.PARQUET" is kept while "out" becomes
        // "out.parquet".
        if (!filePath.toLowerCase().endsWith(".parquet")) {
            filePath = filePath + ".parquet";
        }
        this._dataFile = new File(filePath);
    }
    
    /**
     * Must be called before writeData or finishWriteData, otherwise the private start fails with
     * "no metainfo". It only builds the schema and does not touch the file.
     */
    @Override
    public void start(MetaInfo metaInfo) {
        _metaInfo = metaInfo;
        _fieldTypesForWrite = metaInfo.getFieldDataTypes();
        _fieldTypesForWriteSize = _fieldTypesForWrite.size();
        _recordSchema = createMessageType();
    }
    
    /**
     * 从元数据信息创建Parquet MessageType
     */
    private MessageType createMessageType() {
        if (_metaInfo == null) {
            return null;
        }
        
        List<Type> fields = new ArrayList<>();
        
        for (int index = 0; index < _fieldTypesForWriteSize; index++) {
            DataType dataType = _fieldTypesForWrite.get(index);
            String fieldName = _metaInfo.getFieldName(index);
            // A column with an empty name gets a positional name, for example "field3" for index
            // 3.
            if (StringUtils.isEmpty(fieldName)) {
                fieldName = "field" + index;
            }
            
            Type field = createField(dataType, fieldName, index);
            fields.add(field);
        }
        
        return new MessageType("schema", fields);
    }
    
    /**
     * 根据数据类型创建对应的Parquet字段类型
     */
    private Type createField(DataType dataType, String fieldName, int index) {
        int precision = _metaInfo.getPrecision(index);
        int scale = 0;
        
        // Every column is declared optional, so a null value simply leaves that column unset in
        // the row's group.
        switch (dataType) {
            case DATE:
                return Types.optional(PrimitiveType.PrimitiveTypeName.INT32)
                        .as(LogicalTypeAnnotation.dateType())
                        .named(fieldName);
                
            // Millisecond timestamp with isAdjustedToUTC false, matching the local shift done by
            // DateTimeRecordSetter.
            case DATETIME:
                return Types.optional(PrimitiveType.PrimitiveTypeName.INT64)
                        .as(LogicalTypeAnnotation.timestampType(false, LogicalTypeAnnotation.TimeUnit.MILLIS))
                        .named(fieldName);
                
            case INT:
                // Nine decimal digits always fit in a 32-bit int. A precision of 19, which is what
                // the converter sets, gives INT64.
                if (precision <= 9) {
                    return Types.optional(PrimitiveType.PrimitiveTypeName.INT32).named(fieldName);
                } else {
                    return Types.optional(PrimitiveType.PrimitiveTypeName.INT64).named(fieldName);
                }
                
            case NUMBER:
                return Types.optional(PrimitiveType.PrimitiveTypeName.DOUBLE).named(fieldName);
                
            case STRING:
                return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                        .as(LogicalTypeAnnotation.stringType())
                        .named(fieldName);
                
            case BOOLEAN:
                return Types.optional(PrimitiveType.PrimitiveTypeName.BOOLEAN).named(fieldName);
                
            // Any other DataType gets a UTF-8 string column.
            default:
                // 默认作为BINARY字符串处理
                return Types.optional(PrimitiveType.PrimitiveTypeName.BINARY)
                        .as(LogicalTypeAnnotation.stringType())
                        .named(fieldName);
        }
    }

    
    /**
     * Opens the ParquetWriter lazily and at most once, returning at once if a writer is already
     * open.
     */
    private void start() throws DataSourcePersistenceException {
        if (_recordWriter != null) {
            return;
        }
        if (_metaInfo == null) {
            throw new DataSourcePersistenceException("no metainfo");
        }
        if (_recordSchema == null) {
            throw new DataSourcePersistenceException("record schema is null");
        }
        
        try {
            // Logs the target path and the full schema before the file is created.
            LogUtil.info("Creating Parquet file: " + _dataFile.getAbsolutePath());
            LogUtil.info("Using schema: " + _recordSchema.toString());
            
            // 创建输出文件
            OutputFile outputFile = new LocalOutputFile(_dataFile);
            
            // 创建Configuration
            org.apache.hadoop.conf.Configuration conf = new org.apache.hadoop.conf.Configuration();
            // GroupWriteSupport takes the schema from the Configuration, so it has to be set
            // before the writer is built. Pages are written without compression.
            GroupWriteSupport.setSchema(_recordSchema, conf);
            
            // 配置Parquet写入器
            _recordWriter = ExampleParquetWriter.builder(outputFile)
                    .withConf(conf)
                    .withCompressionCodec(CompressionCodecName.UNCOMPRESSED)
                    .build();
                    
        } catch (IOException e) {
            throw new DataSourcePersistenceException("Failed to create Parquet writer", e);
        }
    }
    
    @Override
    public void writeData(Object[] record) throws DataSourcePersistenceException, InterruptedException {
        // The first row opens the file; later rows reuse the same writer.
        if (_recordWriter == null) {
            start();
        }
        this._hasData = true;
        // Builds a fresh group for each row. The record must have at least _fieldTypesForWriteSize
        // entries, and any extra entries are ignored.
        SimpleGroup group = new SimpleGroup(_recordSchema);
        for (int index = 0; index < _fieldTypesForWriteSize; index++) {
            Object oValue = record[index];
            DataType dataType = _fieldTypesForWrite.get(index);
            
            RecordSetter recordSetter = RECORDSETTERMAP.get(dataType);
            // A setter exception propagates before the group is written, so this row is dropped
            // while earlier rows stay in the writer.
            recordSetter.addRecord(group, index, oValue, _metaInfo.getPrecision(index));
        }
        try {
            _recordWriter.write(group);
        } catch (IOException ex) {
            throw new DataSourcePersistenceException("Failed to write Parquet record", ex);
        }
    }

    /**
     * Makes finishing happen only once: later calls return at once, even if the first call failed.
     */
    private boolean finishedWriteData = false;
    @Override
    public void finishWriteData() throws DataSourcePersistenceException {
        if (finishedWriteData) {
            return;
        }
        finishedWriteData = true;
        DataSourcePersistenceException dataSourcePersistenceException = null;
        // With no rows written, the writer is opened just so that closing it writes a schema-only
        // file. A failure while opening is held back until after the close attempt.
        if (!_hasData) {
            try {
                this.start();
            } catch (DataSourcePersistenceException ex) {
                dataSourcePersistenceException = ex;
            }
        }
        if (_recordWriter != null) {
            this.notifyCloseBefore();
            try {
                // Closing the ParquetWriter writes the file footer, without which the file cannot
                // be read.
                _recordWriter.close();
            } catch (IOException ex) {
                throw new DataSourcePersistenceException("Failed to close Parquet writer", ex);
            }
            _recordWriter = null;
        }
        // Rethrows the held-back opening failure only after any open writer has been closed.
        if (dataSourcePersistenceException != null) {
            throw dataSourcePersistenceException;
        }
    }

    /**
     * 关闭资源,这个方法被调用时可能时异常抛出导致的,所以这个方法不要抛出异常.<br/>
     */
    @Override
    public void close(Exception exception) {
        // After a successful finishWriteData the writer is already null, so this does nothing.
        if (_recordWriter != null) {
            this.notifyCloseBefore();
            try {
                _recordWriter.close();
            } catch (IOException ex) {
                LogUtil.error("Failed to close Parquet writer", ex);
            }
            _recordWriter = null;
        }
    }
    
    private java.util.List<IDataSourceCloseListener> _closeListeners = new java.util.ArrayList<>();
    
    /**
     * Runs just before the writer is closed, then empties the listener list so that a later close
     * does not notify again.
     */
    private void notifyCloseBefore() {
        try {
            for (IDataSourceCloseListener listener : _closeListeners) {
            }
        } catch (Exception e) {
            LogUtil.error("listener handle error before close", e);
        }
        _closeListeners.clear();
    }
    
    /**
     * Target file, set by either constructor.
     */
    private File _dataFile;
    
    
    /**
     * 本地文件输出文件实现，用于ParquetWriter
     */
    private static class LocalOutputFile implements OutputFile {
        private final File file;
        
        LocalOutputFile(File file) {
            this.file = file;
        }
        
        @Override
        public PositionOutputStream create(long blockSizeHint) throws IOException {
            return createOrOverwrite(blockSizeHint);
        }
        
        @Override
        public PositionOutputStream createOrOverwrite(long blockSizeHint) throws IOException {
            // Opening with append set to false truncates any existing file, so byte positions
            // start at zero, matching the counter in LocalPositionOutputStream. create also
            // overwrites, because it delegates here.
            return new LocalPositionOutputStream(new FileOutputStream(file, false));
        }
        
        @Override
        public boolean supportsBlockSize() {
            // Reports no block-size support, with a default block size of 0.
            return false;
        }
        
        @Override
        public long defaultBlockSize() {
            return 0;
        }
    }
    
    /**
     * 位置输出流实现
     */
    private static class LocalPositionOutputStream extends PositionOutputStream {
        private final FileOutputStream out;
        /**
         * Counts the bytes written through this stream. Parquet takes the offsets of column chunks
         * and of the footer from getPos, so every write overload must add exactly the number of
         * bytes it wrote.
         */
        private long position = 0;
        
        LocalPositionOutputStream(FileOutputStream out) {
            this.out = out;
        }
        
        @Override
        public long getPos() throws IOException {
            return position;
        }
        
        @Override
        public void write(int b) throws IOException {
            out.write(b);
            position++;
        }
        
        @Override
        public void write(byte[] b) throws IOException {
            out.write(b);
            // The whole array is written, so its full length is added.
            position += b.length;
        }
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            position += len;
        }
        
        @Override
        public void flush() throws IOException {
            out.flush();
        }
        
        @Override
        public void close() throws IOException {
            out.close();
        }
    }
}
