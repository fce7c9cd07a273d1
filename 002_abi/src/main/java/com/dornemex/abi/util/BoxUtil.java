/*
 * Helpers for box data: opening box files through a file visitor, converting between byte arrays,
 * streams and XML, and caching a box stream in a temporary export file. The cache works in three
 * steps: cacheBoxStream writes the stream to a new temp file and records its name in
 * BoxFileNameCache, getCacheBoxStream reads that file back, and clearBoxFileCache clears it. Only
 * the file name is cached, so the data lives on the file system between these calls.
 */
package com.dornemex.abi.util;

import com.dornemex.abi.common.cache.BoxFileNameCache;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoxUtil {

    /**
     * Returns null when no visitor can be made for the name. An IOException while opening is
     * logged and rethrown wrapped, and the caller owns the returned stream and must close it.
     */
    public static InputStream getBoxStreamByFileName(String filename, AbstractFileType fileType) throws IOException {

        IFileVisitor fileVisitor = FileFactory.newFileVisitor(fileType, filename);
        if (fileVisitor == null) {
            return null;
        }

        try {
            return fileVisitor.getInputStream();
        } catch (IOException e) {
            LogUtil.error("BoxUtil.getBoxBytesByFileName error:", e);
            throw new IOException(e);
        }
    }

	/**
	 * 将输入流读取为字节数组，读取后关闭输入流
	 */
	private static byte[] parseInputStream2Byte(InputStream inputStream) throws IOException {
		if (null == inputStream) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reads in 10 KB chunks until read returns -1; a 25 KB stream, for example, is copied as
		// 10, 10 and 5 KB.
		byte[] buffer = new byte[10 * 1024];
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
			// The input stream is closed whether the copy succeeds or fails.
			CloseUtil.close(inputStream);
		}
	}

	public static InputStream parseByteToInputStream(byte[] bytes) {
		// A null array gives a null stream instead of an exception.
		if (bytes == null) {
			return null;
		}
		return new ByteArrayInputStream(bytes);
	}

	public static byte[] parseXml2Byte(IXmlElement xml) throws IOException {

		// Null XML gives null bytes, mirroring parseByteToInputStream.
		if (xml == null) {
			return null;
		}
		return XmlUtil.toByteArray(xml);
	}

	/**
	 * Copies the stream into a new temp file of the EXPORT type and remembers that file by name.
	 */
	public static void cacheBoxStream(InputStream boxStream) {
		BoxFileNameCache boxFileNameCache = new BoxFileNameCache();
		IFile qingTempFile = FileFactory.newTempFile(TempFileType.EXPORT);
		try {
			qingTempFile.write(new CopyWriteCall(boxStream,false), true);
		} catch (IOException e) {
			LogUtil.error("BoxUtil.cacheBoxStream error:", e);
		}
		boxFileNameCache.setFilename(qingTempFile.getName());
		// Only the file name is stored, which getCacheBoxStream and clearBoxFileCache later look
		// up.
		BoxFileNameCache.setCache(boxFileNameCache);
	}

	/**
	 * Loads the whole cached file into memory and wraps it in a stream. It returns null when there
	 * is no cache entry, when the entry has no file name, or when reading fails (the failure is
	 * logged).
	 */
	public static InputStream getCacheBoxStream() {
		BoxFileNameCache boxFileNameCache = BoxFileNameCache.getCache();
		if (boxFileNameCache != null) {
			String filename = boxFileNameCache.getFilename();
			if (filename != null) {
				try {
					return parseByteToInputStream(FileFactory.getFileContent(TempFileType.EXPORT, filename));
				} catch (IOException e) {
					LogUtil.error("BoxUtil.getCacheBoxStream error:", e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Asks FileFactory to clear the cached export temp file; the BoxFileNameCache entry itself is
	 * not reset here.
	 */
	public static void clearBoxFileCache() {
		BoxFileNameCache boxFileNameCache = BoxFileNameCache.getCache();
		if (boxFileNameCache != null) {
			FileFactory.clearTempFile(TempFileType.EXPORT,boxFileNameCache.getFilename());
		}
	}
}
