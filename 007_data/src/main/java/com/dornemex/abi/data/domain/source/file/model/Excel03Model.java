/*
 * Reads the legacy binary Excel format through event-driven parsing with Apache POI: each request
 * parses the whole file and feeds records or cell contents to one handler or listener. Sheet
 * names, the header map, column types and merged regions are cached in inherited fields after the
 * first successful parse. Header maps for a title line below the first row are parsed anew on each
 * call. topNRow and getTotalRowCount first get the header map and merged regions, then make one
 * more pass over the sheet with a handler that collects preview rows or counts rows.
 */
package com.dornemex.abi.data.domain.source.file.model;

import com.dornemex.abi.data.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.abi.data.domain.source.file.handler.XlsColumnNameHandler;
import com.dornemex.abi.data.domain.source.file.handler.XlsColumnTypeListener;
import com.dornemex.abi.data.domain.source.file.handler.XlsMergeCellsListener;
import com.dornemex.abi.data.domain.source.file.handler.XlsRowCountHandler;
import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandlerImpl;
import com.dornemex.abi.data.domain.source.file.handler.XlsSheetNameListener;
import com.dornemex.abi.data.domain.source.file.parser.Excel03Parser;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.SSTRecord;

public class Excel03Model extends AbstractFileModel {

    public Excel03Model(String path) {
        super(path);
    }

    public Excel03Model(String path, String tableName) {
        super(path, tableName);
    }

    public Excel03Model(String path, String tableName, int topN) {
        super(path, tableName, topN);
    }

    @Override
    public List<String> getTableNames() throws AbstractSourceException {
        // The check is for null only, so a list preset through setTableNames, even an empty one,
        // is returned without parsing.
        if (null != tableNames) {
            return tableNames;
        }
        final HSSFRequest request = new HSSFRequest();
        XlsSheetNameListener listener = new XlsSheetNameListener();
        // BoundSheet record
        request.addListener(listener, BoundSheetRecord.sid);
        // This parse overload takes the path itself rather than a stream from getFileInputStream.
        Excel03Parser.parse(getPath(), request);
        this.setTableNames(listener.getSheetNames());
        return this.tableNames;
    }

    @Override
    public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
        // Only null counts as not loaded, so an empty map is cached. If parsing fails, the error
        // is logged and swallowed, an uncached empty map is returned, and the next call parses again.
        if (null != colIndexNameMap) {
            return colIndexNameMap;
        }
        XlsSheetContentsHandler handler = new XlsColumnNameHandler();
        InputStream in = getFileInputStream(getPath());
        try {
            Excel03Parser.parse(handler, in, getTableName());
            setColIndexNameMap(((XlsColumnNameHandler) handler).getColIndexAndNameMap());
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
            return new HashMap<Integer, String>();
        } finally {
            CloseUtil.close(in);
        }
        return this.colIndexNameMap;
    }

    @Override
    public Map<Integer, String> getColIndexNameMap(int titleLine) throws AbstractSourceException {
        if (titleLine > 1) {
            return getColIndexNameMapForTitleLine(titleLine);
        }
        return getColIndexNameMap();
    }

    /**
     * Returns the merged regions of the sheet named by tableName, cached after the first parse.
     * Parse errors are not caught here and reach the caller.
     */
    public Map<String, String> getMergeRegion() throws AbstractSourceException {
        if (null != mergeCells) {
            return mergeCells;
        }
        final HSSFRequest request = new HSSFRequest();
        XlsMergeCellsListener mergeCellsListener = new XlsMergeCellsListener(getTableName());
        // BoundSheet, BOF, SST and MergeCells records
        request.addListener(mergeCellsListener, BoundSheetRecord.sid);
        // BOF records are registered along with BoundSheet records so the listener, which was
        // given tableName, can tell which sheet each merge record belongs to.
        request.addListener(mergeCellsListener, BOFRecord.sid);
        request.addListener(mergeCellsListener, SSTRecord.sid);
        request.addListener(mergeCellsListener, MergeCellsRecord.sid);
        Excel03Parser.parse(getPath(), request);
        setMergeCells(mergeCellsListener.getMergeCells());
        return this.mergeCells;
    }

    @Override
    public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
        // Unlike the header map, an empty type map does not count as cached, so a sheet that
        // yields no types is parsed again on every call. A failed parse is logged and returns a
        // fresh empty map that is not stored.
        if (null != colTypeMap && colTypeMap.size() > 0) {
            return this.colTypeMap;
        }
        XlsSheetContentsHandler handler = new XlsColumnTypeListener(getFileSourceDomain(), getTopN());
        InputStream in = getFileInputStream(getPath());
        try {
            Excel03Parser.parse(handler, in, getTableName());
            this.colTypeMap = ((XlsColumnTypeListener) handler).getColumnType();
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
            return new HashMap<String, Set<String>>();
        } finally {
            CloseUtil.close(in);
        }
        return this.colTypeMap;
    }

    @Override
    public String getColType(int colIndex) throws AbstractSourceException {
        // Two lookups: the index gives a name through the header map, then the name gives its set
        // of observed types, which caculateColumnType reduces to one type name. An index missing
        // from the header map yields a null name for the second lookup.
        String colName = getColIndexNameMap().get(colIndex);
        Set<String> colTypeSet = getColTypeMap().get(colName);
        return AbstractFileSourceDomain.caculateColumnType(colTypeSet);
    }

    @Override
    public ResultContent topNRow(RunningTimeParams params,
                                 ProgressProcessor progressProcessor) throws AbstractSourceException,DataSourcePersistenceException{

        int titleLine = params.getTitleLine();

        Map<Integer, String> colMap = null;
        // Same header choice as getColIndexNameMap(int): a value above 1 parses fresh for that
        // line, otherwise the cached default map is used.
        if (titleLine > 1) {
            colMap = getColIndexNameMapForTitleLine(titleLine);

        } else {
            colMap = getColIndexNameMap();
        }

        // getMergeRegion is evaluated before the data stream is opened, so on the first call its
        // own merge parse runs first.
        XlsSheetContentsHandlerImpl handler = new XlsSheetContentsHandlerImpl(params, colMap,
                                                                       getMergeRegion(), progressProcessor);
        InputStream in = getFileInputStream(getPath());
        try {
            // There is no catch here, so a parse error reaches the caller and nothing is returned.
            // On success the handler itself is the ResultContent holding the collected rows.
            Excel03Parser.parse(handler, in, getTableName());
        } finally {
            CloseUtil.close(in);
        }
        return handler;
    }

    @Override
    public int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException {
        int titleLine = params.getTitleLine();
        Map<Integer, String> colMap = null;
        if (titleLine > 1) {
            colMap = getColIndexNameMapForTitleLine(titleLine);

        } else {
            colMap = getColIndexNameMap();
        }

        XlsRowCountHandler handler = new XlsRowCountHandler(params, getMergeRegion(), colMap);
        InputStream in = getFileInputStream(getPath());
        try {
            // Unlike topNRow, a failed parse is only logged, and whatever count the handler holds
            // is still returned.
            Excel03Parser.parse(handler, in, getTableName());
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(in);
        }

        return handler.getRowCount();
    }

    /**
     * Parses the header at the given title line without caching. After a logged parse failure, the
     * handler's map is still returned rather than a new empty map.
     */
    private Map<Integer, String> getColIndexNameMapForTitleLine(int titleLine)
            throws AbstractSourceException {
        XlsSheetContentsHandler handler = new XlsColumnNameHandler(titleLine);
        InputStream in = getFileInputStream(getPath());
        try {
            Excel03Parser.parse(handler, in, getTableName());
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        } finally {
            CloseUtil.close(in);
        }
        return ((XlsColumnNameHandler) handler).getColIndexAndNameMap();
    }
}
