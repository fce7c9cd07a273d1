// Stand-in for the columnar storage library's file footer (q.storage.columnar.metadata):
// schema, key/value metadata and row count of a file, as read from its Parquet footer.
package q.storage.columnar.metadata;

import java.util.Map;

import org.apache.parquet.schema.MessageType;

public class FileMetaData {

    private final MessageType schema;
    private final Map<String, String> keyValueMetaData;
    private final long rowCount;

    public FileMetaData(MessageType schema, Map<String, String> keyValueMetaData, long rowCount) {
        this.schema = schema;
        this.keyValueMetaData = keyValueMetaData;
        this.rowCount = rowCount;
    }

    public MessageType getSchema() {
        return schema;
    }

    public Map<String, String> getKeyValueMetaData() {
        return keyValueMetaData;
    }

    public long getRowCount() {
        return rowCount;
    }
}
