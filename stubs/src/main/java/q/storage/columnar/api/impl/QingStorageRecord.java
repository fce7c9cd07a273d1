// Stand-in for the columnar storage library's record (q.storage.columnar.api.impl):
// one row of a file, a Parquet example Group of the file's schema.
package q.storage.columnar.api.impl;

import org.apache.parquet.example.data.simple.SimpleGroup;
import org.apache.parquet.schema.MessageType;

public class QingStorageRecord extends SimpleGroup {

    public QingStorageRecord(MessageType schema) {
        super(schema);
    }
}
