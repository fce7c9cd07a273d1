/*
 * Copies an input stream into the output stream that IFile.write opens, 8 KB at a time. The input
 * is closed afterwards only when asked. The output stream is never closed here; the writer that
 * owns it closes it.
 */
package com.dornemex.abi.filesystem.manager;

import com.dornemex.abi.filesystem.manager.api.IWriteCall;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a file with the bytes of an input stream.
 */
public class CopyWriteCall implements IWriteCall {

    private final InputStream in;

    private final boolean closeInput;

    /**
     * @param closeInput whether the input stream is closed once copied (false for a stream that is
     *            read on, such as a zip entry)
     */
    public CopyWriteCall(InputStream in, boolean closeInput) {
        this.in = in;
        this.closeInput = closeInput;
    }

    @Override
    public void call(OutputStream outputStream) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            // Reads until end of stream (-1), writing only the len bytes each read actually
            // filled.
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            // Runs even when the copy fails, so an input stream owned by this call is not left
            // open.
            if (closeInput) {
                in.close();
            }
        }
    }
}
