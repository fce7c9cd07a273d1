/*
 * Reads the newer XML Excel format by passing each operation to one Excel07Parser, built in the
 * constructor from the file's local path. None of the inherited caches are consulted: every call
 * goes to the parser with the sheet named by tableName. Most read methods log parser failures and
 * return a fallback value instead of throwing.
 */
package com.dornemex.abi.data.domain.source.file.model;

import com.dornemex.abi.data.domain.source.file.parser.Excel07Parser;
import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.util.LogUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Excel07Model extends AbstractFileModel {
    
    private Excel07Parser excel07Parser;
    
    /**
     * The path is resolved and the parser created during construction, so a file that cannot be
     * resolved fails here, before any method is called.
     */
    public Excel07Model(String path) throws AbstractFileSourceException {
        super(path);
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
        // On failure an empty immutable map is returned, so callers must not add to it.
        try {
            return excel07Parser.getColumnIndexMap(getTableName(), null);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return Collections.emptyMap();
    }
    
    @Override
    public Map<Integer, String> getColIndexNameMap(int titleLine) throws AbstractSourceException {
        try {
            return excel07Parser.getColumnIndexMap(getTableName(), null, titleLine);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return Collections.emptyMap();
    }
    
    @Deprecated
    @Override
    public Map<String, Set<String>> getColTypeMap() throws AbstractSourceException {
        return Collections.emptyMap();
    }
    
    @Override
    public String getColType(int colIndex) throws AbstractSourceException {
        // Asks the parser for the sheet's type map, limited by topN, on every call. For example,
        // index 2 returns the entry for key 2, and a parser failure falls back to the string type
        // name.
        try {
            return excel07Parser.getColumeTypeMap(getTableName(), getTopN()).get(colIndex);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
            return "java.lang.String";
        }
    }
    
    @Override
    public ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor)
            throws AbstractSourceException,DataSourcePersistenceException {
        // Parser errors are not caught and reach the caller.
        return excel07Parser.topNRow(getTableName(), params, progressProcessor);
    }
    
    @Override
    public int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException {
        // A failed count is logged and reported as 0 rows.
        try {
            return excel07Parser.getTotalRowCount(getTableName(), params);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
            return 0;
        }
    }
    
}
