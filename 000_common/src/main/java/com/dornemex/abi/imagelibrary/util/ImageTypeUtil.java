/*
 * Detects an image format from at most the first 8 bytes of a stream by comparing them against
 * fixed signatures in turn.
 */
package com.dornemex.abi.imagelibrary.util;

import java.io.IOException;
import java.io.InputStream;

import com.dornemex.abi.imagelibrary.model.ImageType;

/**
 * 按文件头判断图片类型
 */
public class ImageTypeUtil {

    private static final int HEADER_LENGTH = 8;

    private ImageTypeUtil() {
    }

    /**
     * Reads the first bytes of the stream (the stream is consumed) and returns the image type
     * they announce, or null when the stream is not a JPG, GIF, PNG or BMP image.
     */
    public static ImageType getPicType(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        byte[] header = new byte[HEADER_LENGTH];
        int length = 0;
        // A single read may return fewer bytes than asked, so this loops until 8 bytes are in or
        // the stream ends. A 3-byte stream still reaches the checks.
        while (length < HEADER_LENGTH) {
            int read = in.read(header, length, HEADER_LENGTH - length);
            if (read < 0) {
                break;
            }
            length += read;
        }
        // Java bytes are signed, so each is masked with 0xFF before it is compared with values
        // above 127.
        if (length >= 3 && (header[0] & 0xFF) == 0xFF && (header[1] & 0xFF) == 0xD8
                && (header[2] & 0xFF) == 0xFF) {
            return ImageType.JPG;
        }
        if (length >= 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8') {
            return ImageType.GIF;
        }
        if (length >= 8 && (header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N'
                && header[3] == 'G' && header[4] == 0x0D && header[5] == 0x0A && header[6] == 0x1A
                && header[7] == 0x0A) {
            return ImageType.PNG;
        }
        // Checked last and needs only two bytes, so any stream starting with "BM" that matched
        // nothing earlier counts as BMP.
        if (length >= 2 && header[0] == 'B' && header[1] == 'M') {
            return ImageType.BMP;
        }
        return null;
    }
}
