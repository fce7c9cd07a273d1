// Stand-in for the columnar storage library's utilities (q.storage.columnar.util): reads a file's
// Parquet footer (schema, key/value metadata, row count), column statistics and, from dictionary
// pages, a column's distinct values; encodes decimals as fixed-length bytes.
package q.storage.columnar.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Dictionary;
import org.apache.parquet.column.EncodingStats;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.DictionaryPageReadStore;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;

import q.datasource.io.AbstractInputStream;
import q.storage.columnar.metadata.FileMetaData;

public class QingStorageUtils {

    /** Bytes in front of the unscaled value that hold the scale. */
    private static final int SCALE_LENGTH = 4;

    private QingStorageUtils() {
    }

    /**
     * @param close whether the stream is closed once the footer is read
     */
    public static FileMetaData readQingStorageMetaData(AbstractInputStream inputStream, boolean close)
            throws IOException {
        try (ParquetFileReader reader = ParquetFileReader.open(inputStream)) {
            ParquetMetadata footer = reader.getFooter();
            return new FileMetaData(footer.getFileMetaData().getSchema(),
                    footer.getFileMetaData().getKeyValueMetaData(), reader.getRecordCount());
        } finally {
            if (close) {
                inputStream.close();
            }
        }
    }

    /**
     * Min, max and null count of a column over all row groups of the file.
     */
    public static Statistics<?> getStatistics(AbstractInputStream inputStream, ColumnPath columnPath, boolean close)
            throws IOException {
        try (ParquetFileReader reader = ParquetFileReader.open(inputStream)) {
            ColumnDescriptor descriptor = getColumnDescriptor(reader, columnPath);
            Statistics<?> statistics = Statistics.createStats(descriptor.getPrimitiveType());
            for (BlockMetaData block : reader.getRowGroups()) {
                ColumnChunkMetaData column = getColumnChunk(block, columnPath);
                if (column != null && column.getStatistics() != null) {
                    statistics.mergeStatistics(column.getStatistics());
                }
            }
            return statistics;
        } finally {
            if (close) {
                inputStream.close();
            }
        }
    }

    public static Set<Object> getDistinctStringValuesFast(AbstractInputStream inputStream, ColumnPath columnPath,
            boolean close) throws IOException {
        return getDistinctValuesFast(inputStream, columnPath, close, new DictionaryValueReader() {
            @Override
            public Object read(Dictionary dictionary, int id) {
                return dictionary.decodeToBinary(id).toStringUsingUTF8();
            }
        });
    }

    public static Set<Object> getDistinctDecimalValuesFast(AbstractInputStream inputStream, ColumnPath columnPath,
            boolean close) throws IOException {
        return getDistinctValuesFast(inputStream, columnPath, close, new DictionaryValueReader() {
            @Override
            public Object read(Dictionary dictionary, int id) {
                return decodeBigDecimal(dictionary.decodeToBinary(id).getBytes());
            }
        });
    }

    public static Set<Object> getDistinctLongValuesFast(AbstractInputStream inputStream, ColumnPath columnPath,
            boolean close) throws IOException {
        return getDistinctValuesFast(inputStream, columnPath, close, new DictionaryValueReader() {
            @Override
            public Object read(Dictionary dictionary, int id) {
                return dictionary.decodeToLong(id);
            }
        });
    }

    /**
     * Reads the distinct values from the dictionary pages without reading the rows. Returns null
     * when a row group holds values outside its dictionary (the dictionary overflowed), so the
     * values can only be found by reading the rows. A column with nulls adds null.
     */
    private static Set<Object> getDistinctValuesFast(AbstractInputStream inputStream, ColumnPath columnPath,
            boolean close, DictionaryValueReader valueReader) throws IOException {
        try (ParquetFileReader reader = ParquetFileReader.open(inputStream)) {
            ColumnDescriptor descriptor = getColumnDescriptor(reader, columnPath);
            Set<Object> values = new HashSet<Object>();
            for (BlockMetaData block : reader.getRowGroups()) {
                ColumnChunkMetaData column = getColumnChunk(block, columnPath);
                if (column == null) {
                    return null;
                }
                Statistics<?> statistics = column.getStatistics();
                boolean nullsKnown = statistics != null && statistics.isNumNullsSet();
                if (nullsKnown && statistics.getNumNulls() > 0) {
                    values.add(null);
                }
                if (!column.hasDictionaryPage()) {
                    if (nullsKnown && statistics.getNumNulls() == column.getValueCount()) {
                        continue;
                    }
                    return null;
                }
                EncodingStats encodingStats = column.getEncodingStats();
                if (encodingStats == null || encodingStats.hasNonDictionaryEncodedPages()) {
                    return null;
                }
                DictionaryPageReadStore dictionaryStore = reader.getDictionaryReader(block);
                DictionaryPage page = dictionaryStore.readDictionaryPage(descriptor);
                if (page == null) {
                    return null;
                }
                Dictionary dictionary = page.getEncoding().initDictionary(descriptor, page);
                for (int id = 0; id <= dictionary.getMaxId(); id++) {
                    values.add(valueReader.read(dictionary, id));
                }
            }
            return values;
        } finally {
            if (close) {
                inputStream.close();
            }
        }
    }

    private static ColumnDescriptor getColumnDescriptor(ParquetFileReader reader, ColumnPath columnPath) {
        MessageType schema = reader.getFooter().getFileMetaData().getSchema();
        return schema.getColumnDescription(columnPath.toArray());
    }

    private static ColumnChunkMetaData getColumnChunk(BlockMetaData block, ColumnPath columnPath) {
        for (ColumnChunkMetaData column : block.getColumns()) {
            if (columnPath.equals(column.getPath())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Encodes a decimal in byteLength bytes: the scale in the first four bytes, then the unscaled
     * value in two's complement, sign-extended to the rest.
     */
    public static byte[] encodeBigDecimal(BigDecimal value, int byteLength) {
        byte[] unscaled = value.unscaledValue().toByteArray();
        int valueLength = byteLength - SCALE_LENGTH;
        if (unscaled.length > valueLength) {
            throw new IllegalArgumentException("decimal " + value + " needs more than " + byteLength + " bytes");
        }
        byte[] encoded = new byte[byteLength];
        int scale = value.scale();
        encoded[0] = (byte) (scale >>> 24);
        encoded[1] = (byte) (scale >>> 16);
        encoded[2] = (byte) (scale >>> 8);
        encoded[3] = (byte) scale;
        byte sign = (byte) (value.signum() < 0 ? -1 : 0);
        int padding = valueLength - unscaled.length;
        Arrays.fill(encoded, SCALE_LENGTH, SCALE_LENGTH + padding, sign);
        System.arraycopy(unscaled, 0, encoded, SCALE_LENGTH + padding, unscaled.length);
        return encoded;
    }

    public static BigDecimal decodeBigDecimal(byte[] bytes) {
        int scale = ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8)
                | (bytes[3] & 0xFF);
        BigInteger unscaled = new BigInteger(Arrays.copyOfRange(bytes, SCALE_LENGTH, bytes.length));
        return new BigDecimal(unscaled, scale);
    }

    private interface DictionaryValueReader {
        Object read(Dictionary dictionary, int id);
    }
}
