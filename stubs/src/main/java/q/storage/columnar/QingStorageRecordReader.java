// Stand-in for the columnar storage library's record reader (q.storage.columnar):
// reads the rows of a file one by one through a Parquet reader.
package q.storage.columnar;

import java.io.IOException;

import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.schema.MessageType;

import q.datasource.io.AbstractInputStream;
import q.storage.columnar.api.impl.QingStorageReadSupport;

public class QingStorageRecordReader {

    private final QingStorageReadSupport readSupport;
    private ParquetReader<Group> reader;
    private Group currentValue;

    public QingStorageRecordReader(QingStorageReadSupport readSupport) {
        this.readSupport = readSupport;
    }

    /**
     * Starts reading the file from its first row. The stream stays open; its owner closes it.
     */
    public void initialize(AbstractInputStream inputStream, MessageType schema) throws IOException {
        readSupport.setRequestedSchema(schema);
        reader = new ParquetReader.Builder<Group>(inputStream) {
            @Override
            protected ReadSupport<Group> getReadSupport() {
                return readSupport;
            }
        }.build();
        currentValue = null;
    }

    public boolean nextKeyValue() throws IOException {
        if (reader == null) {
            return false;
        }
        currentValue = reader.read();
        if (currentValue == null) {
            reader.close();
            reader = null;
            return false;
        }
        return true;
    }

    public Group getCurrentValue() {
        return currentValue;
    }
}
