/*
 * Counts every byte written through it against an optional limit before passing the bytes on to a
 * FileOutputStream, which starts the file empty.
 */
package com.dornemex.abi.filesystem.stream;

import com.dornemex.abi.filesystem.exception.QingFileStorageLimitException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file of the data folder. A file may not grow beyond the size limit (bytes) given at
 * creation; a limit below 1 means no limit.
 */
public class ABIOutputStream extends OutputStream {

    private final OutputStream out;

    private final long sizeLimit;

    private long written;

    public ABIOutputStream(File file, long sizeLimit) throws IOException {
        this.out = new FileOutputStream(file);
        this.sizeLimit = sizeLimit;
    }

    /**
     * The counter rises before the check, so the chunk that crosses the limit is refused whole.
     * With limit 100 and 90 written, a 10-byte write reaches exactly 100 and passes. A 20-byte
     * write makes 110 and throws, none of those 20 bytes reaches the file, and getWrittenSize then
     * reports 110.
     */
    private void count(long len) throws QingFileStorageLimitException {
        written += len;
        if (sizeLimit > 0 && written > sizeLimit) {
            throw new QingFileStorageLimitException("file size exceeds the limit of " + sizeLimit + " bytes");
        }
    }

    @Override
    public void write(int b) throws IOException {
        count(1);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        count(len);
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    public long getWrittenSize() {
        return written;
    }
}
