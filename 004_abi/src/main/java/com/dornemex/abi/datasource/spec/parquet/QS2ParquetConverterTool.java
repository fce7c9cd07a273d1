/*
 * Converts a QingStorage columnar stream into Parquet bytes written to a caller's OutputStream.
 * convert reads the QS file metadata and builds a MetaInfo from a JSON document kept in its
 * key-value metadata. performConversion then writes the rows through PQDataSourceWriter into a
 * uniquely named temp file and copies that file to the output. Rows come from a
 * QingStorageRecordReader initialized with metadata read a second time from the same input stream,
 * and each value goes through a per-type data handler. Failures after the null-argument checks
 * reach the caller as a DataSourcePersistenceException.
 */
package com.dornemex.abi.datasource.spec.parquet;

import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.qsdatahandler.DefaultDataHandlerFactory;
import com.dornemex.abi.datasource.spec.qsdatahandler.IQsDataHandler;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import q.datasource.io.AbstractInputStream;
import q.storage.columnar.QingStorageRecordReader;
import q.storage.columnar.api.impl.QingStorageReadSupport;
import q.storage.columnar.metadata.FileMetaData;
import q.storage.columnar.util.QingStorageUtils;

import org.apache.parquet.example.data.Group;

/**
 * QS to Parquet Converter
 */
public class QS2ParquetConverterTool {
    
    /**
     * Null arguments throw IllegalArgumentException before the try block, so they are not wrapped.
     * The output stream is written to but never flushed or closed here.
     */
    public static void convert(AbstractInputStream inputStream, OutputStream outputStream) throws DataSourcePersistenceException {
        if (inputStream == null) {
            throw new IllegalArgumentException("Input stream cannot be null");
        }
        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream cannot be null");
        }
        
        try {
            // 1. Read MetaInfo from QingStorage file
            LogUtil.info("Starting QS to Parquet conversion");
            FileMetaData fileMetaData = readQingStorageMetaData(inputStream);
            MetaInfo metaInfo = parseMetaInfo(fileMetaData);
            
            // 2. Perform conversion
            performConversion(inputStream, outputStream, metaInfo);
            
            LogUtil.info("QS to Parquet conversion completed successfully");
            
        } catch (Exception e) {
            String errorMsg = "Failed to convert QS to Parquet: " + e.getMessage();
            LogUtil.error(errorMsg, e);
            throw new DataSourcePersistenceException(errorMsg, e);
            
        }
    }
    
    /**
     * Read MetaData from QingStorage file
     */
    private static FileMetaData readQingStorageMetaData(AbstractInputStream inputStream) throws IOException {
        FileMetaData fileMetaData = QingStorageUtils.readQingStorageMetaData(inputStream, false);  
        LogUtil.info("Successfully read QingStorage meta data");
        return fileMetaData;
    }
    
    /**
     * Parse MetaInfo from FileMetaData
     */
    private static MetaInfo parseMetaInfo(FileMetaData fileMetaData) throws DataSourcePersistenceException {
        try {
            // 1. 首先尝试从keyValueMetaData中获取fieldNames和fieldDataTypes
            Map<String, String> keyValueMetaData = fileMetaData.getKeyValueMetaData();
            // A missing or empty key-value map ends the conversion with an exception.
            if (keyValueMetaData != null && !keyValueMetaData.isEmpty()) {
                // 取第一个非空的值作为元数据JSON
                String metaJson = null;
                // The key is not checked: the first non-empty value, in the map's iteration order,
                // is taken as the metadata JSON.
                for (String value : keyValueMetaData.values()) {
                    if (value != null && !value.isEmpty()) {
                        metaJson = value;
                        break;
                    }
                }
                
                if (metaJson != null) {
                    // Expects an object with "fieldNames" and "fieldDataTypes" arrays of equal
                    // length, paired by position.
                    Map<String, Object> metaMap = JsonUtil.decodeFromString(metaJson, Map.class);
                    List<String> fieldNames = (List<String>) metaMap.get("fieldNames");
                    List<String> fieldDataTypes = (List<String>) metaMap.get("fieldDataTypes");
                    
                    if (fieldNames != null && fieldDataTypes != null) {
                        if (fieldNames.size() != fieldDataTypes.size()) {
                            throw new DataSourcePersistenceException("Invalid meta data: fieldNames and fieldDataTypes size mismatch");
                        }
                        
                        MetaInfo metaInfo = new MetaInfo();
                        for (int i = 0; i < fieldNames.size(); i++) {
                            final String fieldName = fieldNames.get(i);
                            final DataType dataType = DataType.read(fieldDataTypes.get(i));
                            int precision = 0; // Default precision
                            
                            // Set precision for specific types
                            switch (dataType) {
                                case INT:
                                    // A precision of 19 is above the writer's threshold of 9, so
                                    // INT columns become INT64 and their values are added as
                                    // longs.
                                    precision = 19; // Default for INT
                                    break;
                                case NUMBER:
                                    precision = 0; // Default for NUMBER
                                    break;
                                default:
                                    precision = 0;
                                    break;
                            }
                            
                            // The field name is passed for both name arguments.
                            metaInfo.addField(fieldName, fieldName, dataType, false, precision);
                        }
                        
                        LogUtil.info("Parsed MetaInfo with " + fieldNames.size() + " fields");
                        return metaInfo;
                    } else {
                        throw new DataSourcePersistenceException("Invalid meta data: fieldNames or fieldDataTypes is null");
                    }
                } else {
                    throw new DataSourcePersistenceException("No valid meta data found in keyValueMetaData");
                }
            } else {
                throw new DataSourcePersistenceException("No keyValueMetaData found in QS file");
            }
        } catch (Exception e) {
            // Also rewraps this method's own exceptions, so a message reads like "Failed to parse
            // MetaInfo: Invalid meta data: ...".
            throw new DataSourcePersistenceException("Failed to parse MetaInfo: " + e.getMessage(), e);
        }
    }
    
    /**
     * Perform the actual conversion.
     * First write to temporary file, then copy to output stream
     */
    private static void performConversion(AbstractInputStream inputStream, OutputStream outputStream, MetaInfo metaInfo) throws Exception {
        // Use system temp directory for temporary file
        String tempDir = System.getProperty("java.io.tmpdir");
        // A random UUID in the name keeps concurrent conversions from sharing a temp file.
        String uniqueFileName = "parquet-" + UUID.randomUUID().toString() + ".parquet";
        File parquetFile = new File(tempDir, uniqueFileName);
        
        try {
            // Write to temporary file first
            writeUsingPQDataSourceWriter(inputStream, metaInfo, parquetFile);
            
            // Copy from temporary file to output stream
            try (FileInputStream fis = new FileInputStream(parquetFile)) {
                // Copies the file in 8 KB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            
            // The length is read here because the finally block deletes the file right after.
            LogUtil.info("Successfully converted QS to Parquet. File size: " + parquetFile.length() + " bytes");
            
        } catch (Exception e) {
            LogUtil.error("Error during conversion: " + e.getMessage(), e);
            throw e;
        } finally {
            // Always clean up temporary file
            if (parquetFile.exists()) {
                // Runs on both success and failure. The boolean result of delete is ignored.
                parquetFile.delete();
            }
        }
    }
    
    /**
     * Write data using PQDataSourceWriter
     */
    private static void writeUsingPQDataSourceWriter(AbstractInputStream inputStream, MetaInfo metaInfo, File parquetFile) throws Exception {
        // 使用PQDataSourceWriter进行写入
        PQDataSourceWriter parquetWriter = new PQDataSourceWriter(parquetFile);
        // start(MetaInfo) must come before writeData so that the schema exists when the first row
        // opens the file.
        parquetWriter.start(metaInfo);
        
        // 创建数据处理器工厂
        DefaultDataHandlerFactory dataHandlerFactory = new DefaultDataHandlerFactory(0);
        
        try {
            // 使用QingStorageRecordReader读取QS文件
            QingStorageRecordReader reader = new QingStorageRecordReader(new QingStorageReadSupport());
            
            // 读取文件元数据并初始化reader
            FileMetaData fileMetaData = readQingStorageMetaData(inputStream);
            // The reader is initialized on the same input stream, using the schema from this
            // second metadata read.
            reader.initialize(inputStream, fileMetaData.getSchema());
            
            LogUtil.info("Starting data conversion from QS to Parquet...");
            LogUtil.info("Fields count: " + metaInfo.getSize());
            
            int rowCount = 0;
            while (reader.nextKeyValue()) {
                Group qsGroup = reader.getCurrentValue();
                
                // 转换数据类型并写入Parquet
                Object[] convertedRow = new Object[metaInfo.getSize()];
                
                // Column i of the QS group is taken as MetaInfo field i, so the field order in the
                // key-value JSON must match the column order of the file schema.
                for (int i = 0; i < metaInfo.getSize(); i++) {
                    DataType dataType = metaInfo.getFieldDataType(i);
                    
                    // 处理空值
                    int repetitionCount = qsGroup.getFieldRepetitionCount(i);
                    // Zero repetitions means no value is stored for this row. The null then makes
                    // the writer leave the optional column unset.
                    if (repetitionCount == 0) {
                        convertedRow[i] = null;
                        continue;
                    }
                    
                    // 使用数据处理器转换数据
                    IQsDataHandler dataHandler = dataHandlerFactory.getDataHandler(dataType);
                    // The handler turns the stored value into a Java object that the writer's
                    // setter for this DataType accepts.
                    Object realValue = dataHandler.handle(qsGroup, i, dataType);
                    
                    convertedRow[i] = realValue;
                }
                
                // 写入转换后的行数据
                parquetWriter.writeData(convertedRow);
                rowCount++;
                
                // Logs progress every 1,000 rows, for example at 1000, 2000 and so on.
                if (rowCount % 1000 == 0) {
                    LogUtil.info("Processed " + rowCount + " rows...");
                }
            }
            
            LogUtil.info("Conversion completed. Total rows processed: " + rowCount);
            
        } finally {
            // 确保正确关闭资源
            parquetWriter.finishWriteData();
            // finishWriteData runs even when reading fails, so the temp file gets its footer. When
            // finishWriteData has already closed the writer, close(null) does nothing.
            parquetWriter.close(null);
        }
    }
    
}
