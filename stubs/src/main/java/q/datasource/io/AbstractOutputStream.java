// Stand-in for the columnar storage library's output stream (q.datasource.io).
// Subclasses hand over the stream; the position is counted here for the Parquet file writer.
package q.datasource.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.parquet.io.PositionOutputStream;

public abstract class AbstractOutputStream extends PositionOutputStream {

    private long pos = 0;

    protected abstract OutputStream a();

    @Override
    public long getPos() {
        return pos;
    }

    @Override
    public void write(int b) throws IOException {
        a().write(b);
        pos++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        a().write(b, off, len);
        pos += len;
    }

    @Override
    public void flush() throws IOException {
        a().flush();
    }

    @Override
    public void close() throws IOException {
        a().close();
    }
}
