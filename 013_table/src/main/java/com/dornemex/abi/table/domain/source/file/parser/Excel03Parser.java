/*
 * Feeds legacy binary workbooks to POI's event-driven HSSF reader through two entry points. The
 * first resolves a path in persistent data-modeling storage, falls back to the upload temp area,
 * and runs a request the caller has already filled with listeners. The second wraps a
 * sheet-contents handler in an XlsListener for one named table, chains abortable listeners when
 * possible, and treats ExcelReadEndException as a normal early stop. Both close the stream in
 * finally and map POI and IO failures to the source exception types.
 */
package com.dornemex.abi.table.domain.source.file.parser;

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
import com.dornemex.abi.data.domain.source.file.handler.AbortableFormatTrackingHSSFListener;
import com.dornemex.abi.table.domain.source.file.handler.AbortableMissingRecordAwareHSSFListener;
import com.dornemex.abi.data.domain.source.file.handler.XlsListener;
import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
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

public class Excel03Parser {

    /**
     * 解析Excel文件.
     * <p>
     * 根据传入的HSSFRequest进行解析.
     */
    public static void parse(String path, HSSFRequest request) throws AbstractSourceException {
        POIFSFileSystem fs = null;
        HSSFEventFactory factory = new HSSFEventFactory();
        InputStream sis = null;
        // When the file is missing from persistent storage the upload area is tried with no
        // further existence check; a missing file then fails in getInputStream.
        IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, path);
        if (!file.exists()) {
            file = FileFactory.newFileVisitor(TempFileType.UPLOAD, path);
        }
        try {
            // FileNotFoundException is a subclass of IOException, so it is caught first to keep
            // the more specific not-found exception.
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
            // Reads the OLE2 container and pushes each workbook record to the listeners already
            // registered on the request.
            factory.processWorkbookEvents(request, fs);
        } catch (IOException ex) {
            //其他IO错误，如文件类型不匹配，则抛出FileSourceFileParseException.
            throw new FileSourceFileParseException(ex);
        } catch (EncryptedDocumentException e) {
            //文件加密了,不能处理,抛出异常.
            throw new FileSourceEncipheredException("File source has been Enciphered.");
        } finally {
            CloseUtil.close(sis);
        }
    }

    /**
     * Takes ownership of the caller's stream and closes it in finally on every path, so the caller
     * must not reuse it.
     */
    public static void parse(XlsSheetContentsHandler handler, InputStream fileInputStream, String tableName)
            throws AbstractSourceException, DataSourcePersistenceException {
        try {
            HSSFEventFactory factory = new HSSFEventFactory();
            HSSFRequest request = new HSSFRequest();
            XlsListener listener = new XlsListener(handler, tableName);
            // The chain is formatListener, then abortableListener, then listener. The listener
            // keeps a reference to the format tracker, and the abortable processing call lets
            // listeners end the read early.
            if (listener instanceof AbortableHSSFListener) {
                AbortableMissingRecordAwareHSSFListener abortableListener = new AbortableMissingRecordAwareHSSFListener(listener);
                AbortableFormatTrackingHSSFListener formatListener = new AbortableFormatTrackingHSSFListener(
                        abortableListener);
                listener.setFormatListener(formatListener);
                request.addListenerForAllRecords(formatListener);
                factory.abortableProcessWorkbookEvents(request, new POIFSFileSystem(fileInputStream));
            } else {
                request.addListenerForAllRecords(listener);
                factory.processWorkbookEvents(request, new POIFSFileSystem(fileInputStream));
            }
        } catch (ExcelReadEndException e) {
            // 读取提前结束，正常返回
        } catch (DataSourceExceptionHSSFUserException e) {
            // Caught ahead of the general HSSFUserException branch so that the exception wrapped
            // by the handler is rethrown as itself rather than as a parse error.
            throw e.getCause();
        } catch (HSSFUserException e) {
            throw new FileSourceFileParseException(e);
        } catch (EncryptedDocumentException e) {
            // The message names the table so the caller can tell which source was encrypted.
            throw new FileSourceEncipheredException(tableName + "'s source has been Enciphered.");
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            CloseUtil.close(fileInputStream);
        }
    }
}
