// Stand-in for the columnar storage library's record writer (q.storage.columnar):
// buffers records in Parquet column writers and flushes a row group to the file writer whenever
// the buffered size passes the block size. The extra metadata map is read when the writer is
// closed, so entries added until then reach the footer.
package q.storage.columnar;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.parquet.column.ColumnWriteStore;
import org.apache.parquet.column.ParquetProperties;
import org.apache.parquet.hadoop.ColumnChunkPageWriteStore;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;

import q.storage.columnar.api.impl.QingStorageRecord;
import q.storage.columnar.api.impl.QingStorageWriteSupport;

public class QingStorageRecordWriter {

    private static final int MINIMUM_RECORD_COUNT_FOR_CHECK = 100;
    private static final int MAXIMUM_RECORD_COUNT_FOR_CHECK = 10000;

    private final QingStorageFileWriter fileWriter;
    private final QingStorageWriteSupport writeSupport;
    private final MessageType schema;
    private final Map<String, String> extraMetaData;
    private final long blockSize;
    private final CodecFactory.BytesCompressor compressor;
    private final boolean validating;
    private final ParquetProperties props;

    private ColumnChunkPageWriteStore pageStore;
    private ColumnWriteStore columnStore;
    private RecordConsumer recordConsumer;
    private long recordCount = 0;
    private long recordCountForNextMemCheck = MINIMUM_RECORD_COUNT_FOR_CHECK;
    private boolean closed = false;

    public QingStorageRecordWriter(QingStorageFileWriter fileWriter, QingStorageWriteSupport writeSupport,
            MessageType schema, Map<String, String> extraMetaData, long blockSize, int pageSize,
            CodecFactory.BytesCompressor compressor, int dictionaryPageSize, boolean enableDictionary,
            boolean validating, ParquetProperties.WriterVersion writerVersion) {
        this.fileWriter = fileWriter;
        this.writeSupport = writeSupport;
        this.schema = schema;
        this.extraMetaData = extraMetaData;
        this.blockSize = blockSize;
        this.compressor = compressor;
        this.validating = validating;
        this.props = ParquetProperties.builder()
                .withPageSize(pageSize)
                .withDictionaryPageSize(dictionaryPageSize)
                .withDictionaryEncoding(enableDictionary)
                .withWriterVersion(writerVersion)
                .build();
        initStore();
    }

    private void initStore() {
        pageStore = new ColumnChunkPageWriteStore(compressor, schema, props.getAllocator(),
                props.getColumnIndexTruncateLength(), props.getPageWriteChecksumEnabled());
        columnStore = props.newColumnWriteStore(schema, pageStore, pageStore);
        MessageColumnIO columnIO = new ColumnIOFactory(validating).getColumnIO(schema);
        recordConsumer = columnIO.getRecordWriter(columnStore);
        writeSupport.prepareForWrite(recordConsumer);
    }

    public void write(QingStorageRecord record) throws IOException {
        writeSupport.write(record);
        recordCount++;
        checkBlockSizeReached();
    }

    private void checkBlockSizeReached() throws IOException {
        if (recordCount < recordCountForNextMemCheck) {
            return;
        }
        long memSize = columnStore.getBufferedSize();
        if (memSize > blockSize) {
            flushRowGroup();
            initStore();
            recordCountForNextMemCheck = MINIMUM_RECORD_COUNT_FOR_CHECK;
        } else {
            // Checks again about halfway to the record count expected to fill the block.
            float recordSize = memSize > 0 ? (float) memSize / recordCount : 1;
            long expected = (long) (blockSize / recordSize);
            recordCountForNextMemCheck = Math.min(
                    Math.max(recordCount + MINIMUM_RECORD_COUNT_FOR_CHECK, (recordCount + expected) / 2),
                    recordCount + MAXIMUM_RECORD_COUNT_FOR_CHECK);
        }
    }

    private void flushRowGroup() throws IOException {
        recordConsumer.flush();
        if (recordCount > 0) {
            fileWriter.startBlock(recordCount);
            columnStore.flush();
            pageStore.flushToFileWriter(fileWriter);
            recordCount = 0;
            fileWriter.endBlock();
        }
        columnStore.close();
    }

    /**
     * Writes the last row group and the footer with the extra metadata, and closes the stream.
     */
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            flushRowGroup();
            Map<String, String> finalMetaData = new HashMap<String, String>(extraMetaData);
            finalMetaData.putAll(writeSupport.finalizeWrite().getExtraMetaData());
            fileWriter.end(finalMetaData);
        } finally {
            compressor.release();
        }
    }
}
