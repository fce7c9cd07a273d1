// Stand-in for the columnar storage library's write support (q.storage.columnar.api.impl):
// writes QingStorageRecord rows to Parquet columns with Parquet's GroupWriter.
package q.storage.columnar.api.impl;

import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.example.data.GroupWriter;
import org.apache.parquet.hadoop.api.WriteSupport;
import org.apache.parquet.io.api.RecordConsumer;
import org.apache.parquet.schema.MessageType;

public class QingStorageWriteSupport extends WriteSupport<QingStorageRecord> {

    private MessageType schema;
    private GroupWriter groupWriter;

    public void setSchema(MessageType schema) {
        this.schema = schema;
    }

    @Override
    public WriteContext init(Configuration configuration) {
        return new WriteContext(schema, new HashMap<String, String>());
    }

    @Override
    public void prepareForWrite(RecordConsumer recordConsumer) {
        groupWriter = new GroupWriter(recordConsumer, schema);
    }

    @Override
    public void write(QingStorageRecord record) {
        groupWriter.write(record);
    }
}
