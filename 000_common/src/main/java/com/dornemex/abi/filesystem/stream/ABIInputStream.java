/*
 * Adapts a read-only RandomAccessFile to InputStream, so read, skip and mark/reset all move one
 * shared file pointer. seek and length reach the file directly, and close releases it.
 */
package com.dornemex.abi.filesystem.stream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Reads a file of the data folder, with random access (seek) and the file's length.
 */
public class ABIInputStream extends InputStream {

    private final RandomAccessFile file;

    private long mark;

    /**
     * Throws FileNotFoundException when the file cannot be opened for reading.
     */
    public ABIInputStream(File file) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "r");
    }

    @Override
    public int read() throws IOException {
        return file.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return file.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        // The target is clamped to the file end: at position 90 of a 100-byte file, skip(50) seeks
        // to 100 and returns 10.
        long pos = file.getFilePointer();
        long target = Math.min(file.length(), pos + n);
        file.seek(target);
        return target - pos;
    }

    @Override
    public int available() throws IOException {
        // Capped at Integer.MAX_VALUE, because a remainder beyond 2 GiB would overflow the int
        // cast.
        return (int) Math.min(Integer.MAX_VALUE, file.length() - file.getFilePointer());
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        try {
            // The readlimit is ignored, so reset returns here however much was read since. If the
            // position cannot be read, the mark falls back to 0, the file start.
            mark = file.getFilePointer();
        } catch (IOException e) {
            mark = 0;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        file.seek(mark);
    }

    /**
     * Moves the read position to the given byte offset from the start of the file.
     */
    public void seek(long pos) throws IOException {
        file.seek(pos);
    }

    public long length() {
        try {
            return file.length();
        } catch (IOException e) {
            // Wrapped as unchecked because length() declares no IOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
