/*
 * Reads binary .xls workbooks through Excel03Parser by sending parse events to listeners and
 * handlers, so each query streams through the file again instead of holding it in memory. Sheet
 * names, merge regions, the default column names and the default column types are cached in the
 * inherited fields after their first parse. The title-line variants parse again on every call.
 * topNRow and getTotalRowCount first get the column map for the title line and the merge region,
 * then run a content handler over the named sheet. Each stream from getFileInputStream is closed
 * in a finally block.
 */
package com.dornemex.abi.table.domain.source.file.model;

import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.table.domain.source.file.domain.AbstractFileSourceDomain;
import com.dornemex.abi.table.domain.source.file.handler.XlsColumnNameHandler;
import com.dornemex.abi.table.domain.source.file.handler.XlsColumnTypeListener;
import com.dornemex.abi.data.domain.source.file.handler.XlsMergeCellsListener;
import com.dornemex.abi.table.domain.source.file.handler.XlsRowCountHandler;
import com.dornemex.abi.data.domain.source.file.handler.XlsSheetContentsHandler;
import com.dornemex.abi.table.domain.source.file.handler.XlsSheetContentsHandlerImpl;
import com.dornemex.abi.data.domain.source.file.handler.XlsSheetNameListener;
import com.dornemex.abi.table.domain.source.file.parser.Excel03Parser;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.Closeable;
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

/**
 * Excel03 模型
 */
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
		// A list set through setTableNames or left by an earlier call is returned without parsing.
		if (null != tableNames)
			return tableNames;

		final HSSFRequest request = new HSSFRequest();

		final XlsSheetNameListener listener = new XlsSheetNameListener();
		// BoundSheet 记录
		request.addListener(listener, BoundSheetRecord.sid);
		// Parses by path rather than by stream, and only BoundSheet records reach the listener.
		Excel03Parser.parse(getPath(), request);

		setTableNames(listener.getSheetNames());
		return tableNames;
	}

	@Override
	public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
		// Cached after the first successful parse; a failed parse leaves the field null, so the
		// next call tries again.
		if (null != colIndexNameMap)
			return colIndexNameMap;

		final XlsColumnNameHandler handler = new XlsColumnNameHandler();
		final InputStream in = getFileInputStream(getPath());
		try {
			Excel03Parser.parse(handler, in, getTableName());
			setColIndexNameMap(handler.getColIndexAndNameMap());
		} catch (AbstractDataSourceException e) {
			// Parse errors are logged and swallowed. The caller gets an uncached empty map instead
			// of an exception.
			LogUtil.error(e.getMessage(), e);
			return new HashMap<Integer, String>();
		} finally {
			CloseUtil.close(new Closeable[]{in});
		}
		return colIndexNameMap;
	}
	
	@Override
	public Map<Integer, String> getColIndexNameMap(int titleLine) throws AbstractSourceException {
		// A titleLine of 1 or less, including 0 and negative values, uses the cached default
		// header. A value above 1 parses again with that row as the header and caches nothing.
		if(titleLine > 1)
		return getColIndexNameMapForTitleLine(titleLine);
		else
			return getColIndexNameMap();
	}
	

	/**
	 * 获取合并单元格
	 * 
	 * @return
	 * @throws AbstractSourceException
	 */
	public Map<String, String> getMergeRegion() throws AbstractSourceException {
		if (null != mergeCells)
			return mergeCells;

		final HSSFRequest request = new HSSFRequest();

		// One listener, built with the sheet name, receives all four record kinds registered
		// below.
		final XlsMergeCellsListener mergeCellsListener = new XlsMergeCellsListener(getTableName());
		// BoundSheet、BOF、SST、MergeCells 记录
		request.addListener(mergeCellsListener, BoundSheetRecord.sid);
		request.addListener(mergeCellsListener, BOFRecord.sid);
		request.addListener(mergeCellsListener, SSTRecord.sid);
		request.addListener(mergeCellsListener, MergeCellsRecord.sid);
		Excel03Parser.parse(getPath(), request);
		// Stored so that later calls, including those made by topNRow and getTotalRowCount, reuse
		// it.
		setMergeCells(mergeCellsListener.getMergeCells());
		return mergeCells;
	}

	@Override
	public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
		// 缓存已读取的列类型
		if (null != colTypeMap && colTypeMap.size() > 0)
			return colTypeMap;

		// The handler samples up to getTopN() rows with the source domain to collect the set of
		// types seen in each column.
		final XlsSheetContentsHandler handler = new XlsColumnTypeListener(getFileSourceDomain(), getTopN());

		final InputStream in = getFileInputStream(getPath());
		try {
			Excel03Parser.parse(handler, in, getTableName());
			// The cast holds because the handler was built as an XlsColumnTypeListener just above.
			this.colTypeMap = ((XlsColumnTypeListener) handler).getColumnType();
		} catch (AbstractDataSourceException e) {
			// 容错设计，不能因为读取列类型出问题就导致整个过程不成功
			LogUtil.error(e.getMessage(), e);
			// An empty map that is not stored is returned, so the next call parses again.
			return new HashMap<String, Set<String>>();
		} finally {
			CloseUtil.close(new Closeable[]{in});
		}
		return colTypeMap;
	}

	@Override
	public String getColType(int colIndex) throws AbstractSourceException {
		// Looks the name up from the index, then the type set from the name. If either lookup
		// finds nothing, null reaches caculateColumnType.
		final String colName = getColIndexNameMap().get(colIndex);
		final Set<String> colTypeSet = getColTypeMap().get(colName);
		return AbstractFileSourceDomain.caculateColumnType(colTypeSet);
	}
	
	
	@Override
	public String getColType(int colIndex, int titleLine) throws AbstractSourceException {
		// For example, titleLine 3 takes the uncached header from row 3, and titleLine 1 takes the
		// cached default header.
		final Map<Integer, String> colNameMap= titleLine > 1 ? getColIndexNameMap(titleLine): getColIndexNameMap();
		final String colName = colNameMap.get(colIndex);
		// For titleLine above 1 this parses the sheet again; for 1 or less it uses the cached
		// default types.
		final Set<String> colTypeSet = getColTypeMap(titleLine).get(colName);
		return AbstractFileSourceDomain.caculateColumnType(colTypeSet);
	}

	private Map<String, Set<String>> getColTypeMap(int titleLine) throws AbstractSourceException {
		
		if(titleLine <= 1) // 默认类型
			return getColTypeMap();
			 
		// Nothing is cached here, so every call with titleLine above 1 parses the whole sheet
		// again.
		final XlsSheetContentsHandler handler = new XlsColumnTypeListener(getFileSourceDomain(), getTopN(), titleLine);

		final InputStream in = getFileInputStream(getPath());
		try {
			Excel03Parser.parse(handler, in, getTableName());
			return ((XlsColumnTypeListener) handler).getColumnType();
		} catch (AbstractDataSourceException e) {
			// 容错设计，不能因为读取列类型出问题就导致整个过程不成功
			LogUtil.error(e.getMessage(), e);
		} finally {
			CloseUtil.close(new Closeable[]{in});
		}
		// Reached only after a logged error, because the try block returns on success.
		return new HashMap<String, Set<String>>();
	}
	
	
	@Override
	public ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException {

		final int titleLine = params.getTitleLine();
		// The column map is chosen with the same rule as getColIndexNameMap(int): the row given by
		// the title line when it is above 1, the default header otherwise.
		final Map<Integer, String> colMap = titleLine > 1 ? getColIndexNameMapForTitleLine(titleLine)
				: getColIndexNameMap();
		// getMergeRegion() may parse the file by path before this method opens its own stream.
		XlsSheetContentsHandlerImpl handler = new XlsSheetContentsHandlerImpl(params, colMap, getMergeRegion(),
				progressProcessor);
		InputStream in = getFileInputStream(getPath());
		try {
			// Unlike the other readers, nothing is caught here, so parse errors reach the caller;
			// the stream is still closed.
			Excel03Parser.parse(handler, in, getTableName());
		} finally {
			CloseUtil.close(new Closeable[]{in});
		}
		// The handler itself is the result, since XlsSheetContentsHandlerImpl must be a
		// ResultContent for this return to compile.
		return handler;
	}

	@Override
	public int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException {
		final int titleLine = params.getTitleLine();
		final Map<Integer, String> colMap = titleLine > 1 ? getColIndexNameMapForTitleLine(titleLine)
				: getColIndexNameMap();
		
		XlsRowCountHandler handler = new XlsRowCountHandler(params, getMergeRegion(), colMap);
		final InputStream in = getFileInputStream(getPath());
		try {
			// Errors are logged only, and handler.getRowCount() is returned whether or not parsing
			// finished.
			Excel03Parser.parse(handler, in, getTableName());
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
		} finally {
			CloseUtil.close(new Closeable[]{in});
		}
		return handler.getRowCount();
	}

	private Map<Integer, String> getColIndexNameMapForTitleLine(int titleLine) throws AbstractSourceException {

		final XlsColumnNameHandler handler = new XlsColumnNameHandler(titleLine);
		final InputStream in = getFileInputStream(
				getPath());
		try {
			Excel03Parser.parse(handler, in, getTableName());
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
		} finally {
			CloseUtil.close(new Closeable[]{in});
		}
		// The handler's map is returned even after a logged parse error.
		return handler.getColIndexAndNameMap();
	}

}
