// Stand-in for the columnar storage library's random-access input stream (q.datasource.io).
// Subclasses hand over the stream, its length and seek; Parquet reads the file through newStream().
package q.datasource.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.parquet.io.DelegatingSeekableInputStream;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.SeekableInputStream;

public abstract class AbstractInputStream extends InputStream implements InputFile {

    protected abstract InputStream a();

    public abstract long length();

    public abstract void seek(long pos) throws IOException;

    @Override
    public int read() throws IOException {
        return a().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return a().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        a().close();
    }

    @Override
    public long getLength() {
        return length();
    }

    /**
     * The returned stream reads this stream and counts its own position; closing it leaves this
     * stream open, the caller closes it.
     */
    @Override
    public SeekableInputStream newStream() {
        final PositionCounter counter = new PositionCounter(this);
        return new DelegatingSeekableInputStream(counter) {
            @Override
            public long getPos() {
                return counter.pos;
            }

            @Override
            public void seek(long newPos) throws IOException {
                counter.source.seek(newPos);
                counter.pos = newPos;
            }

            @Override
            public void close() {
            }
        };
    }

    private static final class PositionCounter extends InputStream {
        private final AbstractInputStream source;
        private long pos = 0;

        PositionCounter(AbstractInputStream source) {
            this.source = source;
        }

        @Override
        public int read() throws IOException {
            int b = source.read();
            if (b >= 0) {
                pos++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = source.read(b, off, len);
            if (n > 0) {
                pos += n;
            }
            return n;
        }
    }
}
