/*
 * Base for spreadsheet file sources: it holds the file path, the target sheet name, a row limit
 * and metadata that is filled in lazily. That metadata is a column index-to-name map, column
 * name-to-type sets, merged-cell regions and sheet names. Subclasses implement the reading, and
 * the protected maps are where they cache results. The public setters let a caller preload a map,
 * so a subclass that checks for null skips parsing. The two file helpers turn a stored path into a
 * readable file, looking first in persistent data-modeling storage and then in the temporary
 * upload area.
 */
package com.dornemex.abi.data.domain.source.file.model;

import com.dornemex.abi.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileAccessException;
import com.dornemex.abi.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractFileModel {

    /**
     * Set from outside; Excel03Model passes it on to its column-type handler.
     */
    private IFileSourceDomain    fileSourceDomain;

    protected Map<Integer, String>       colIndexNameMap;

    protected Map<String, Set<String>>   colTypeMap;

    private String               path;

    private String               fileName;

    protected Map<String, String> mergeCells;

    /**
     * Row limit used for column type detection; it stays 0 unless given by a constructor or
     * setTopN.
     */
    private int                  topN;

    private String               tableName;

    protected List<String>       tableNames;

    public IFileSourceDomain getFileSourceDomain() {
        return fileSourceDomain;
    }

    public void setFileSourceDomain(IFileSourceDomain fileSourceDomain) {
        this.fileSourceDomain = fileSourceDomain;
    }

    public abstract int getTotalRowCount(RunningTimeParams params)
                                                                  throws AbstractSourceException;

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param mergeCells the mergeCells to set
     */
    public void setMergeCells(Map<String, String> mergeCells) {
        this.mergeCells = mergeCells;
    }

    /**
     * @return the topN
     */
    public int getTopN() {
        return topN;
    }

    /**
     * @param topN the topN to set
     */
    public void setTopN(int topN) {
        this.topN = topN;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the tableName
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * @param tableNames the tableNames to set
     */
    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }

    public AbstractFileModel(String path) {
        this.path = path;
    }

    public AbstractFileModel(String path, String tableName) {
        this.path = path;
        this.tableName = tableName;
    }

    public AbstractFileModel(String path, String tableName, int topN) {
        this.path = path;
        this.tableName = tableName;
        this.topN = topN;
    }

    public abstract List<String> getTableNames() throws AbstractSourceException;

    public abstract Map<Integer, String> getColIndexNameMap() throws AbstractSourceException;

    /**
     * The default ignores titleLine and returns the default header map; Excel03Model and
     * Excel07Model override it to honour a title line.
     */
    public Map<Integer, String> getColIndexNameMap(int titleLine) throws AbstractSourceException {
        return getColIndexNameMap();
    }

    public abstract Map<String, Set<String>> getColTypeMap() throws AbstractSourceException;

    public abstract String getColType(int colIndex) throws AbstractSourceException;

    public abstract ResultContent topNRow(RunningTimeParams params,
                                 ProgressProcessor progressProcessor) throws AbstractSourceException,DataSourcePersistenceException;

    /**
     * A non-null map stored here makes Excel03Model.getColIndexNameMap return it without parsing
     * the file.
     */
    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        this.colIndexNameMap = colIndexNameMap;
    }

    public void setColTypeMap(Map<String, Set<String>> colTypeMap) {
        this.colTypeMap = colTypeMap;
    }

    /**
     * Resolves filePathName to a local file-system path. The persistent data-modeling location
     * wins when the file exists there. Otherwise the upload location is used without an existence
     * check. A FileNotFoundException from the lookup becomes FileSourceFileNotFoundException, and
     * any other IOException becomes FileSourceFileAccessException.
     */
    public String getFileLocalPath(String filePathName) throws FileSourceFileAccessException {
        IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, filePathName);
        if (!file.exists()) {
            file = FileFactory.newFileVisitor(TempFileType.UPLOAD, filePathName);
        }
        try {
            return file.getLocalFileSystemFile().getPath();
        } catch (FileNotFoundException e) {
            throw new FileSourceFileNotFoundException(e);
        } catch (IOException e) {
            throw new FileSourceFileAccessException(e);
        }
    }

    /**
     * Uses the same two-location lookup as getFileLocalPath but opens a stream. The caller owns
     * the stream and must close it, as Excel03Model does in its finally blocks.
     */
    public InputStream getFileInputStream(String filePathName) throws FileSourceFileAccessException {
        IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, filePathName);
        if (!file.exists()) {
            file = FileFactory.newFileVisitor(TempFileType.UPLOAD, filePathName);
        }
        try {
            return file.getInputStream();
        } catch (FileNotFoundException e) {
            throw new FileSourceFileNotFoundException(e);
        } catch (IOException e) {
            throw new FileSourceFileAccessException(e);
        }
    }
}
