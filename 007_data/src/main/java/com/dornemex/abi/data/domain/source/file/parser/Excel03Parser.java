/*
 * Drives the POI HSSF event model over .xls workbooks. The path-based parse looks for the file in
 * persistent data-modeling storage, falls back to the temporary upload area, and streams workbook
 * records to the listeners already on the caller's request. The stream-based parse builds its own
 * request around an XlsListener for one sheet, and chains format-tracking and missing-record
 * listeners when parsing can stop early. Both map POI and I/O failures to file-source exceptions
 * and close the input stream themselves.
 */
package com.dornemex.abi.data.domain.source.file.parser;

import com.dornemex.abi.data.domain.source.file.handler.AbortableFormatTrackingHSSFListener;
import com.dornemex.abi.data.domain.source.file.handler.AbortableMissingRecordAwareHSSFListener;
import com.dornemex.abi.data.domain.source.file.handler.XlsListener;
import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceEncipheredException;
import com.dornemex.abi.data.exception.file.FileSourceFileAccessException;
import com.dornemex.abi.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.abi.data.exception.file.FileSourceFileParseException;
import com.dornemex.abi.data.exception.file.hssf.DataSourceExceptionHSSFUserException;
import com.dornemex.abi.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 *  xls解析类<br>
 */
public class Excel03Parser {

	/**
	 * @param path 本地路径
	 * @param request HSSFRequest
	 * @throws AbstractSourceException 数据源异常 
	 */
	public static void parse(String path, HSSFRequest request)
			throws AbstractSourceException {
		POIFSFileSystem fs = null;
		HSSFEventFactory factory = new HSSFEventFactory();
		InputStream sis = null;

		// Checks persistent storage first; the upload visitor gets no existence check of its own,
		// so a file missing there shows up as an error when the stream is opened.
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, path);
		if (! file.exists()) {
			file = FileFactory.newFileVisitor(TempFileType.UPLOAD, path);
		}
		try {
			// FileNotFoundException is caught before the broader IOException, so it maps to the
			// not-found exception rather than the access one.
			sis = file.getInputStream();
		} catch (FileNotFoundException e) {
			CloseUtil.close(sis);
			throw new FileSourceFileNotFoundException(e);
		} catch (IOException e) {
			CloseUtil.close(sis);
			throw new FileSourceFileAccessException(e);
		}

		try {
			fs = new POIFSFileSystem(sis);
			// Every record is delivered to the listeners registered on request; the request itself
			// is not changed here.
			factory.processWorkbookEvents(request, fs);
		} catch (IOException ex) {
			throw new FileSourceFileParseException(ex);
		} catch (EncryptedDocumentException e) {
			// An encrypted workbook surfaces as FileSourceEncipheredException, and the original
			// exception is not attached.
			throw new FileSourceEncipheredException("File source has been Enciphered.");
		} finally {
			CloseUtil.close(sis);
		}
	}

    /**
     * 自定义xls解析类
     * @param handler handler
     * @param fileInputStream 文件流,外部不需要关闭文件流,该方法会处理
     * @param tableName 工作表名称
     * @throws AbstractSourceException 异常
     * @throws DataSourcePersistenceException 异常
     */
    public static void parse(XlsSheetContentsHandler handler, InputStream fileInputStream, String tableName)
            throws AbstractSourceException, DataSourcePersistenceException {
        try {
            HSSFEventFactory factory = new HSSFEventFactory();
            HSSFRequest request = new HSSFRequest();
            XlsListener listener = new XlsListener(handler, tableName);
            // 是否可以暂停解析
            if (listener instanceof AbortableHSSFListener) {
                AbortableMissingRecordAwareHSSFListener abortableListener
                        = new AbortableMissingRecordAwareHSSFListener(listener);
                AbortableFormatTrackingHSSFListener formatListener
                        = new AbortableFormatTrackingHSSFListener(abortableListener);
                listener.setFormatListener(formatListener);
                request.addListenerForAllRecords(formatListener);
                // The abortable run lets the listener chain end parsing before the last record,
                // and return skips the plain run below.
                factory.abortableProcessWorkbookEvents(request, new POIFSFileSystem(fileInputStream));
                return;
            }
            // 不可暂停解析
            request.addListenerForAllRecords(listener);
            factory.processWorkbookEvents(request, new POIFSFileSystem(fileInputStream));
        } catch (ExcelReadEndException e) {
            // 读取已结束,正常退出
        } catch (DataSourceExceptionHSSFUserException e) {
            // Handler failures arrive wrapped in this exception; the wrapped cause is rethrown so
            // the caller sees its own type.
            throw e.getCause();
        } catch (HSSFUserException e) {
            throw new FileSourceFileParseException(e);
        } catch (EncryptedDocumentException e) {
            // The sheet name goes into the message.
            throw new FileSourceEncipheredException(tableName + "'s source has been Enciphered.");
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            // The caller's stream is closed here on every path, including the normal stop through
            // ExcelReadEndException.
            CloseUtil.close(fileInputStream);
        }
    }

}
