/*
 * Guesses a text file's character encoding by streaming its bytes through an nsDetector, with a
 * FileSourceNsICharsetDetectionObserver collecting the charset the detector reports. A file whose
 * every chunk is ASCII skips detection and is reported as GBK. Otherwise the reported charset
 * wins; with no report, the first probable charset is returned, or GBK when there is none.
 */
package com.dornemex.abi.data.domain.source.file.parser;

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
 * @功能描述：FileEncodingParser类用于判定文件编码<br>
 */
public class FileEncodingParser {

	/**
	 * Java class names held as strings, visible to subclasses and to the package.
	 */
	protected static final String DOUBLE = "java.lang.Double";
	protected static final String LONG = "java.lang.Long";
	protected static final String STRING = "java.lang.String";
	protected static final String BOOLEAN = "java.lang.Boolean";
	protected static final String TIME = "java.sql.Time";
	protected static final String DATE = "java.util.Date";

	/**
	 * Charset names; GBK is also the fallback result of guessFileEncoding.
	 */
	protected static final String UTF8 = "UTF-8";
	protected static final String GB2312 = "gb2312";
	protected static final String GBK = "GBK";
	protected static final String Unicode = "Unicode";
	protected static final String UTF16BE = "UTF-16BE";

	/**
	 * File extensions, each with its leading dot.
	 */
	protected static final String TXT = ".txt";
	protected static final String CSV = ".csv";

    /**
     * @param fileName
     *            文件名
     * @return 文件编码
     * @throws AbstractFileSourceException FileSourceFileNotFoundException/FileSourceFileAccessException/FileSourceEncodingParseException;
     */
    public static String guessFileEncoding(String fileName) throws AbstractFileSourceException {
        // Resolves the file the way the xls parser does: persistent data-modeling storage first,
        // then the upload area.
        IFileVisitor fileVisitor = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, fileName);
        if (! fileVisitor.exists()) {
            fileVisitor = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
        }
        InputStream inputStream = null;
        try {
            inputStream = fileVisitor.getInputStream();
        } catch (FileNotFoundException e) {
            throw new FileSourceFileNotFoundException(e);
        } catch (IOException e) {
            throw new FileSourceFileAccessException(e);
        }

        FileSourceNsICharsetDetectionObserver charsetDetectionObserver
                = new FileSourceNsICharsetDetectionObserver();
        nsDetector det = new nsDetector();
        det.Init(charsetDetectionObserver);

        // Reads in 1024-byte chunks until the end of the file, or once the detector reports it
        // is done.
        byte[] buf = new byte[1024];
        int len;
        boolean done = false;
        boolean isAscii = false;
        boolean checkAscii = true;
        try {
            while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
                // Chunks are tested for ASCII until the first non-ASCII chunk; from then on every
                // chunk is passed to the detector.
                if (checkAscii) {
                    // Example: if chunk one is ASCII and chunk two is not, checkAscii turns false
                    // at chunk two, so isAscii stays false from then on; chunk two and all later
                    // chunks go to DoIt, while chunk one never reaches the detector.
                    isAscii = det.isAscii(buf, len);
                    checkAscii = isAscii;
                }
                if (!isAscii) {
                    // A true result means detection is finished, and the rest of the file is not
                    // read.
                    done = det.DoIt(buf, len, false);
                    if (done) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new FileSourceEncodingParseException(e);
        } finally {
            CloseUtil.close(inputStream);
        }
        // Signals end of input; it runs after the stream is closed and before the observer is
        // read.
        det.DataEnd();
        boolean found = charsetDetectionObserver.isFound();
        String encoding = charsetDetectionObserver.getEncoding();
        // For an all-ASCII file, where every chunk passed the check, GBK replaces any detector
        // result. An empty file never enters the loop, so isAscii stays false and the observer or
        // the probable charsets decide.
        if (isAscii) {
            encoding = GBK;
            found = true;
        }
        if (!found) {
            // Reached only when the observer reported nothing.
            String[] prob = det.getProbableCharsets();
            if (prob.length > 0) {
                // 如果匹配到的编码有多个,取第一个
                return prob[0];
            } else {
                return GBK;
            }
        }
        return encoding;
    }
}
