// Stand-in for the columnar storage library's read support (q.storage.columnar.api.impl):
// materializes the rows of a file as Parquet example Groups of the requested schema.
package q.storage.columnar.api.impl;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.io.api.RecordMaterializer;
import org.apache.parquet.schema.MessageType;

public class QingStorageReadSupport extends ReadSupport<Group> {

    private MessageType requestedSchema;

    /**
     * Columns to read; null reads the whole file schema.
     */
    public void setRequestedSchema(MessageType requestedSchema) {
        this.requestedSchema = requestedSchema;
    }

    @Override
    public ReadContext init(InitContext context) {
        return new ReadContext(requestedSchema != null ? requestedSchema : context.getFileSchema());
    }

    @Override
    public RecordMaterializer<Group> prepareForRead(Configuration configuration, Map<String, String> keyValueMetaData,
            MessageType fileSchema, ReadContext readContext) {
        return new GroupRecordConverter(readContext.getRequestedSchema());
    }
}
