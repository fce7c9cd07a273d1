// Stand-in for the columnar storage library's file writer (q.storage.columnar):
// a Parquet file writer on the library's output stream.
package q.storage.columnar;

import java.io.IOException;

import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.io.OutputFile;
import org.apache.parquet.io.PositionOutputStream;
import org.apache.parquet.schema.MessageType;

import q.datasource.io.AbstractOutputStream;

public class QingStorageFileWriter extends ParquetFileWriter {

    public QingStorageFileWriter(MessageType schema, AbstractOutputStream out, int blockSize) throws IOException {
        super(toOutputFile(out), schema, Mode.CREATE, blockSize, 0);
    }

    private static OutputFile toOutputFile(final AbstractOutputStream out) {
        return new OutputFile() {
            @Override
            public PositionOutputStream create(long blockSizeHint) {
                return out;
            }

            @Override
            public PositionOutputStream createOrOverwrite(long blockSizeHint) {
                return out;
            }

            @Override
            public boolean supportsBlockSize() {
                return false;
            }

            @Override
            public long defaultBlockSize() {
                return 0;
            }
        };
    }
}
