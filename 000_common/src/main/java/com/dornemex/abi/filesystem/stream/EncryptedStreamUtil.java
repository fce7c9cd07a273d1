/*
 * Static helpers only: a per-thread type mark, and a plain ZipInputStream factory that wraps the
 * given stream.
 */
package com.dornemex.abi.filesystem.stream;

import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * Marks, for the current thread, the kind of bulk work (import, hand over, delete) that is reading
 * or writing data files, and opens package (zip) streams. The files of this server are stored as
 * they are, so the mark changes no bytes.
 */
public class EncryptedStreamUtil {

    public enum EncryptedType {
        IMPORT, HANDOVER, DELETE
    }

    /**
     * ThreadLocal, so each thread sees only its own mark. Call clearEncryptedFlag when the work
     * ends, or a pooled thread keeps the mark into its next task.
     */
    private static final ThreadLocal<EncryptedType> FLAG = new ThreadLocal<EncryptedType>();

    private EncryptedStreamUtil() {
    }

    public static void setEncryptedFlag(EncryptedType type) {
        FLAG.set(type);
    }

    public static void clearEncryptedFlag() {
        FLAG.remove();
    }

    public static ZipInputStream createZipInputStream(InputStream in) {
        return new ZipInputStream(in);
    }
}
