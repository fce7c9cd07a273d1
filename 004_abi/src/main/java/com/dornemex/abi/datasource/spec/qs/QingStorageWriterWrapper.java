/*
 * Opens a columnar data file for QSDataSourceWriter and holds the library writer that encodes its
 * records. The constructor gets a file writer from the IFile and starts a QingStorageFileWriter
 * over its output stream. It then stores the encoded MetaInfo as extra metadata and builds a
 * record writer with fixed block, page and compression settings. Records go through write;
 * finishWriteData closes the record writer and close(exception) closes the file writer, each
 * taking effect at most once. Snappy compression is used when the Snappy class loads, and GZIP
 * otherwise.
 */
package com.dornemex.abi.datasource.spec.qs;

import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.meta.MetaInfoDecodeUtil;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.stream.ABIOutputStream;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;

import org.xerial.snappy.OSInfo;

import q.storage.columnar.CodecFactory;
import q.storage.columnar.QingStorageFileWriter;
import q.storage.columnar.QingStorageRecordWriter;
import q.storage.columnar.api.impl.QingStorageRecord;
import q.storage.columnar.api.impl.QingStorageWriteSupport;
import q.storage.columnar.codec.GzipCodec;
import q.storage.columnar.codec.SnappyCodec;
import q.storage.columnar.metadata.CompressionCodecName;

import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.schema.MessageType;

public class QingStorageWriterWrapper {
    /**
     * Decided once in the static block and shared by all instances.
     */
    private static boolean suppourtSnappy = true;
    /** parquet写入参数*/
    private static final int DEFAULT_BLOCK_SIZE = 10 * 1024 * 1024;
    /**
     * 1 MiB, or 1,048,576 bytes, used for the compressor and the record writer's page-size
     * arguments; the block size above is 10,485,760 bytes.
     */
    private static final int DEFAULT_PAGE_SIZE = 1 * 1024 * 1024;
    private static final boolean DEFAULT_IS_DICTIONARY_ENABLED = true;
    private static final boolean DEFAULT_IS_VALIDATING_ENABLED = false;
    private static final ParquetProperties.WriterVersion DEFAULT_WRITER_VERSION = ParquetProperties.WriterVersion.PARQUET_2_0;
    static {
        try{
          // Class.forName also runs the class's static initialization, so any Throwable while
          // loading it, not only a missing class, switches compression to GZIP.
          Class.forName("org.xerial.snappy.Snappy");
          suppourtSnappy = true; 
        }catch(Throwable ex){
            suppourtSnappy = false;
            LogUtil.warn(String.format("init snappy faile on OS:%s ARCH:%s, failback to GIZP."
                    , OSInfo.getOSName(),OSInfo.getArchName()));
        }
    }

    private QingStorageRecordWriter recordWriter;
    /**
     * The file writer obtained from the IFile; only close closes it.
     */
    private IFileWriter fileWriter;
    /**
     * The same map instance is passed to the record writer, and addExtraData writes into it.
     */
    private HashMap<String, String> extraMetaData = new HashMap<String, String>();
    /**
     * Makes close take effect only once.
     */
    private boolean closed = false;

    public QingStorageWriterWrapper(IFile dataFile, MessageType messageType, MetaInfo metaInfo)
                                                                       throws DataSourcePersistenceException {
        // Assigns the field; the local variable of the same name below holds the library's file
        // writer.
        fileWriter= dataFile.createWriter();
        ABIOutputStream outputStream = null;
        QingStorageFileWriter fileWriter = null;
        try{
            outputStream = this.fileWriter.getOutputStream();
            fileWriter = new QingStorageFileWriter(messageType, new QSOutputstream(outputStream),
                    DEFAULT_BLOCK_SIZE);
            fileWriter.start();
        }catch(IOException ioEx){
            // On failure only the output stream is closed, and the IOException is handed to
            // persistenceExcetpion.
            CloseUtil.close(new Closeable[]{outputStream});
            AbstractDataSourceException.persistenceExcetpion(ioEx);
        }
        

        QingStorageWriteSupport writeSupport = new QingStorageWriteSupport();
        writeSupport.setSchema(messageType);
        // The encoded MetaInfo is stored under EXTRA_META_DATA_KEY, next to any entries added
        // later through addExtraData.
        extraMetaData.put(QSDataSourceWriter.EXTRA_META_DATA_KEY, MetaInfoDecodeUtil.encode(metaInfo));

        CodecFactory.BytesCompressor bytesCompressor = null;
        if(suppourtSnappy){
            bytesCompressor = new CodecFactory.BytesCompressor(CompressionCodecName.SNAPPY,
                                                                               new SnappyCodec(),
                                                                               DEFAULT_PAGE_SIZE);
        }else{
           bytesCompressor = new CodecFactory.BytesCompressor(CompressionCodecName.GZIP,
                                                                               new GzipCodec(),
                                                                               DEFAULT_PAGE_SIZE);
       }
        // Uses the same 10 MiB block size as the file writer, and the 1 MiB page size for both
        // page-size arguments.
        recordWriter = new QingStorageRecordWriter(fileWriter, writeSupport, messageType,
                extraMetaData, DEFAULT_BLOCK_SIZE, DEFAULT_PAGE_SIZE,
                bytesCompressor, DEFAULT_PAGE_SIZE, DEFAULT_IS_DICTIONARY_ENABLED,
                DEFAULT_IS_VALIDATING_ENABLED, DEFAULT_WRITER_VERSION);
    }

    public void write(QingStorageRecord record) throws AbstractDataSourceException, InterruptedException {
        try {
            recordWriter.write(record);
        }catch(IOException ioEx){
            AbstractDataSourceException.persistenceExcetpion(ioEx);
        }
    }

    public void addExtraData(String key, String value) {
        extraMetaData.put(key, value);
    }

    public String getExtraData(String key) {
        return extraMetaData.get(key);
    }

    public void finishWriteData() throws DataSourcePersistenceException {
        // recordWriter is set to null in finally even when close fails, so a second call does
        // nothing.
        if (recordWriter != null) {
            try {
                recordWriter.close();
            }
            catch (Exception e) {
                AbstractDataSourceException.persistenceExcetpion(e);
            }
            finally{
                recordWriter=null;
            }
        }
    }

    public void close(Exception exception) {
        // Repeated calls return at once; the first call passes the given exception on to the file
        // writer.
        if (closed) {
            return;
        }

        closed = true;
        if (fileWriter != null) {
            fileWriter.close(exception);
            fileWriter = null;
        }
    }

}
