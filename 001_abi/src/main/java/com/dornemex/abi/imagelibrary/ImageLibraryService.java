/*
 * Serves image-library requests by reading string parameters, calling a lazily built
 * QingImageLibraryDomain and returning response bytes. The chunk reader resolves a namespace path
 * to a stored file and returns up to 64 KiB from a given offset behind a status byte, so a caller
 * can page through a file with rising offsets.
 */
package com.dornemex.abi.imagelibrary;

import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.stream.ABIInputStream;
import com.dornemex.abi.imagelibrary.domain.QingImageLibraryDomain;
import com.dornemex.abi.resource.exception.DownloadFileException;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class ImageLibraryService extends AbstractImageLibraryService {

    /**
     * Built once and then reused, wired with this service's executor, transaction and user
     * context.
     */
    @Override
    protected QingImageLibraryDomain getImageLibraryDomain() {
        if (imageLibraryDomain == null) {
            imageLibraryDomain = new QingImageLibraryDomain();
            imageLibraryDomain.setDBExecutor(dbExecutor);

            imageLibraryDomain.setTx(tx);
            imageLibraryDomain.setUserContext(userContext);
        }
        return (QingImageLibraryDomain) imageLibraryDomain;
    }

    /**
     * Failures come back as serialized error bytes, never as thrown exceptions.
     */
    public byte[] getRefTimeOfImage(Map<String, String> params) {
        String imageFileName = params.get("imageFileName");
        try {
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(getImageLibraryDomain().getRefTimeOfImage(imageFileName));
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
    
	public byte[] getImageFileNameByFullPath(Map<String, String> params) {
		String imageFullPath = params.get("fullPath");
		// This parse sits outside the try, so a missing or non-numeric offset throws
		// NumberFormatException to the caller instead of producing an error frame.
		long offset = Long.parseLong(params.get("offset"));
		int len = -1;
		byte[] result = new byte[64 * 1024];
		ABIInputStream inputStream = null;
		try {
			imageFullPath = getImageLibraryDomain().fixFullPathNamespace(imageFullPath);
			String imageFileName = getImageLibraryDomain().getImageFileNameByFullPath(imageFullPath);
			IFileVisitor exportFile = FileFactory.newFileVisitor(PersistentFileType.IMAGE_LIBRARY, imageFileName);
			inputStream = exportFile.getInputStream();
			inputStream.seek(offset);
			len = inputStream.read(result);
			// At end of stream this returns null with no status byte; the finally block still
			// closes the stream.
			if (len == -1) {
				return null;
			}
			// Trims the buffer to the bytes actually read: a read of 4464 bytes gives a 4465-byte
			// reply, marker 0 followed by the data.
			result = Arrays.copyOf(result, len);
		} catch (IOException e) {
			DownloadFileException downloadFileException = new DownloadFileException(e);
			result = ResponseUtil.output(downloadFileException);
			len = -1;
		} catch (Exception e) {
			DownloadFileException downloadFileException = new DownloadFileException(e);
			result = ResponseUtil.output(downloadFileException);
			len = -1;
		} finally {
			CloseUtil.close(new Closeable[]{inputStream});
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// 首字节标记：0 表示读取成功，1 表示失败或无数据
		outputStream.write((len > 0 ? 0 : 1));

		try {
			outputStream.write(result);
		} catch (IOException e) {
			LogUtil.error(e.getMessage(), e);
		}
		return outputStream.toByteArray();
	}

}
