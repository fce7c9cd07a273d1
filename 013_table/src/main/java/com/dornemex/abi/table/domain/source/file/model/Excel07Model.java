/*
 * Serves .xlsx workbooks by passing every read to one Excel07Parser, built in the constructor from
 * the local file path that getFileLocalPath resolves. A file that cannot be resolved therefore
 * makes construction throw. Column names, column types and row counts catch data-source errors,
 * log them and return defaults: an empty map, "java.lang.String" or 0. getTableNames and topNRow
 * let exceptions through.
 */
package com.dornemex.abi.table.domain.source.file.model;

import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.table.domain.source.file.parser.Excel07Parser;
import com.dornemex.abi.util.LogUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Excel07 模型
 */
public class Excel07Model extends AbstractFileModel {

	/**
	 * excel2007解析引擎
	 */
	private Excel07Parser excel07Parser;

	public Excel07Model(String path) throws AbstractFileSourceException {
		super(path);
		// The parser is given a local file-system path, so persistent or upload storage is
		// resolved before any read.
		excel07Parser = new Excel07Parser(getFileLocalPath(getPath()));
	}

	public Excel07Model(String path, String tableName) throws AbstractFileSourceException {
		super(path, tableName);
		excel07Parser = new Excel07Parser(getFileLocalPath(getPath()));
	}

	public Excel07Model(String path, String tableName, int topN) throws AbstractFileSourceException {
		super(path, tableName, topN);
		excel07Parser = new Excel07Parser(getFileLocalPath(getPath()));
	}

	@Override
	public List<String> getTableNames() throws AbstractFileSourceException {
		return excel07Parser.getTableNames();
	}

	@Override
	public Map<Integer, String> getColIndexNameMap() throws AbstractSourceException {
		try {
			// No caching here: every call asks the parser again, and null is passed as the second
			// argument as it stands.
			return excel07Parser.getColumnIndexMap(getTableName(), null);
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
			return Collections.emptyMap();
		}
	}
	
	@Override
	public Map<Integer, String> getColIndexNameMap(int titleLine) throws AbstractSourceException {
		try {
			return excel07Parser.getColumnIndexMap(getTableName(), null, titleLine);
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
			return Collections.emptyMap();
		}
	}

	@Override
	@Deprecated
	public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
		// Always empty. Column types for this format come from getColType, which asks the parser
		// directly.
		return Collections.emptyMap();
	}

	@Override
	public String getColType(int colIndex) throws AbstractSourceException {
		try {
			// Every call fetches the parser's whole type map for up to getTopN() rows and then
			// picks one index, so an index with no entry yields null.
			return excel07Parser.getColumeTypeMap(getTableName(), getTopN()).get(colIndex);
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
			// Fallback type name returned when the parser fails.
			return "java.lang.String";
		}
	}

	@Override
	public String getColType(int colIndex, int titleLine) throws AbstractSourceException {
		try {
			return excel07Parser.getColumeTypeMap(getTableName(), getTopN(), titleLine).get(colIndex);
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
			return "java.lang.String";
		}
	}
	
	@Override
	public ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException {
		// No catch, so parser exceptions reach the caller.
		return excel07Parser.topNRow(getTableName(), params, progressProcessor);
	}

	@Override
	public int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException {
		try {
			return excel07Parser.getTotalRowCount(getTableName(),params);
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
			// A failure returns 0, which callers cannot tell apart from an empty sheet.
			return 0;
		}
		
	}
	
}
