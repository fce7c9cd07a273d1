/*
 * Guesses the character encoding of a stored text file such as csv or txt. It opens the file from
 * persistent storage or the upload area, streams it in 1024-byte chunks through a jchardet-style
 * nsDetector, and skips leading chunks that are pure ASCII. The answer comes from the observer; an
 * all-ASCII file gets GBK, and otherwise an undetected file gets the detector's first probable
 * charset, or GBK when it lists none.
 */
package com.dornemex.abi.table.domain.source.file.parser;

import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.file.FileSourceEncodingParseException;
import com.dornemex.abi.data.exception.file.FileSourceFileAccessException;
import com.dornemex.abi.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.abi.data.util.jchardet.nsDetector;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用于解析不同编码的csv文件，txt文件.
 */
public class FileEncodingParser {
    protected static final String DOUBLE = "java.lang.Double";

    protected static final String LONG = "java.lang.Long";

    protected static final String STRING = "java.lang.String";

    protected static final String BOOLEAN = "java.lang.Boolean";

    protected static final String TIME = "java.sql.Time";

    protected static final String DATE = "java.util.Date";

    /**
     * Encoding names; GBK is the fallback that guessFileEncoding returns.
     */
    protected static final String UTF8 = "UTF-8";

    protected static final String GB2312 = "gb2312";

    protected static final String GBK = "GBK";

    protected static final String Unicode = "Unicode";

    protected static final String UTF16BE = "UTF-16BE";

    protected static final String TXT = ".txt";

    protected static final String CSV = ".csv";

    /**
     * 判断文件的编码格式.
     */
    public static String guessFileEncoding(String fileName) throws AbstractFileSourceException {

        IFileVisitor fileVisitor = FileFactory.newFileVisitor(
                PersistentFileType.DATAMODELING_DS,
                fileName);
        if (!fileVisitor.exists()) {
            fileVisitor = FileFactory.newFileVisitor(
                    TempFileType.UPLOAD,
                    fileName);
        }
        InputStream inputStream = null;
        try {
            inputStream = fileVisitor.getInputStream();
        } catch (FileNotFoundException e) {
            throw new FileSourceFileNotFoundException(e);
        } catch (IOException e) {
            throw new FileSourceFileAccessException(e);
        }

        // The detector calls Notify on this observer when it settles on a charset, which sets its
        // found flag and encoding.
        FileSourceNsICharsetDetectionObserver charsetDetectionObserver = new FileSourceNsICharsetDetectionObserver();

        nsDetector det = new nsDetector();
        det.Init(charsetDetectionObserver);

        // Set an observer...
        // The Notify() will be called when a matched charset is found.

        byte[] buf = new byte[1024];
        // isAscii ends true only if every chunk read was ASCII, because it stops being updated
        // once a non-ASCII chunk sets nonAscii. An empty file never enters the loop, so isAscii
        // stays false and the probable-charset fallback decides.
        int len;
        boolean done = false;
        boolean isAscii = false;
        boolean nonAscii = false;

        try {
            // Reads 1024-byte chunks. Pure ASCII chunks are skipped until a non-ASCII chunk is
            // found, and the loop stops once the detector reports it is done.
            while ((len = inputStream.read(buf, 0, buf.length)) != -1) {

                // Check if the stream is only ascii.
                if (!nonAscii) {
                    // Only the first len bytes count, since the last chunk can be shorter than the
                    // buffer. Example: in a 3000-byte file whose first 1024 bytes are ASCII, chunk
                    // one is skipped and chunks two and three go to DoIt.
                    isAscii = det.isAscii(buf, len);
                    if (isAscii)
                        continue;
                    nonAscii = true;
                }

                // DoIt if non-ascii and not done yet.
                done = det.DoIt(buf, len, false);
                if (done)
                    break;
            }
        } catch (IOException e) {
            throw new FileSourceEncodingParseException(e);
        } finally {
            CloseUtil.close(inputStream);
        }
        // Signals end of input so the detector can settle and perhaps notify the observer; the
        // observer is read only after this call. An IOException in the loop leaves before reaching
        // it.
        det.DataEnd();

        String encoding = null;
        boolean found = charsetDetectionObserver.isFound();
        encoding = charsetDetectionObserver.getEncoding();

        // A file that is pure ASCII throughout uses GBK, because
        // ASCII bytes decode unchanged under it.
        if (isAscii) {
            encoding = GBK;
            found = true;
        }

        if (!found) {
            // Reached when no charset was reported and the file was not all ASCII.
            String[] prob = det.getProbableCharsets();
            if (prob.length > 0) {
                // 取第一个候选编码
                encoding = prob[0];
            } else {
                // 没有候选编码时默认使用GBK.
                encoding = GBK;
            }
        }
        return encoding;
    }
}
