/*
 * Converts between byte arrays and input streams. One method wraps an array in an in-memory
 * stream; the other reads a stream to its end into a new array and always closes it.
 */
package com.dornemex.abi.table.util;

import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class BoxUtil {

    public static InputStream parseByteToInputStream(byte[] bytes) {
        InputStream inputStream = null;
        // A null array gives a null stream, not an empty one.
        if (bytes != null) {
            inputStream = new ByteArrayInputStream(bytes);
        }
        return inputStream;
    }

    public static byte[] parseInputStream2Byte(InputStream inputStream)
            throws IOException {
        if (null == inputStream) return null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[10240];
        int n = 0;
        try {
            while (-1 != (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
            return output.toByteArray();
        } catch (IOException e) {
        	LogUtil.error("BoxUtil.parseInputStream2Byte error:", e);
            throw new IOException(e);
        } finally {
            // This runs on success and on failure, so the caller's stream is closed either way.
            CloseUtil.close(new Closeable[] { inputStream });
        }
    }

}
