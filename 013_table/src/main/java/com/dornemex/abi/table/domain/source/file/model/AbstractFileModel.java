/*
 * Describes one spreadsheet file source and declares the reads every format must provide: sheet
 * names, the column index-to-name map, column types, the first N rows and the total row count. It
 * holds the path, the sheet name, the row limit and the protected cache fields that subclasses
 * fill. Subclasses check those fields for null before parsing again. The title-line overloads fall
 * back to the plain versions, so a subclass that ignores title lines still works. Two helpers find
 * a path in persistent data-modeling storage first and in temporary upload storage second, and
 * return either a local file path or an open stream.
 */
package com.dornemex.abi.table.domain.source.file.model;

import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileAccessException;
import com.dornemex.abi.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.table.domain.source.file.domain.IFileSourceDomain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sheet name and topN are fixed at construction, and every subclass passes getTableName() to
 * its parser, so one instance reads one sheet of one file.
 */
public abstract class AbstractFileModel {

	/**
	 * 数据源实例
	 */
	private IFileSourceDomain fileSourceDomain;

	/*
	 * 列序号到列名的映射
	 */
	protected Map<Integer, String> colIndexNameMap;

	/*
	 * 列内容类型映射
	 */
	protected Map<String, Set<String>> colTypeMap;

	/**
	 *数据文件路径
	 */
	private String path;

	/**
	 * 表格数据文件名称
	 */
	private String fileName;

	/**
	 * 对应sht中的合并单元格
	 */
	protected Map<String, String> mergeCells;

	/**
	 * 取前N行数据
	 */
	private int topN;

	/**
	 * 表名
	 */
	private String tableName;

	/**
	 * 表格列表
	 */
	protected List<String> tableNames;

	public IFileSourceDomain getFileSourceDomain() {
		return fileSourceDomain;
	}

	public void setFileSourceDomain(IFileSourceDomain fileSourceDomain) {
		this.fileSourceDomain = fileSourceDomain;
	}
	
	/**
	 * Implementations count the rows of the sheet named by getTableName(), using the title line
	 * carried in params.
	 */
	public abstract int getTotalRowCount(RunningTimeParams params) throws AbstractSourceException;
	
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setMergeCells(Map<String, String> mergeCells) {
		this.mergeCells = mergeCells;
	}

	public int getTopN() {
		return topN;
	}

	public void setTopN(int topN) {
		this.topN = topN;
	}

	public String getPath() {
		return path;
	}

	public String getTableName() {
		return tableName;
	}
	
	public void setTableNames(List<String> tableNames) {
		this.tableNames=tableNames;
	}

	/**
	 * With this constructor tableName stays null and topN stays 0, and no setter for either is
	 * shown, so subclass reads pass a null sheet name.
	 */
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

	/**
	 * 获取所有表名
	 * 
	 * @return
	 * @throws AbstractSourceException
	 */
	public abstract List<String> getTableNames() throws AbstractSourceException;

	/**
	 * 获取列序号到列名的映射
	 * 
	 * @return
	 * @throws AbstractSourceException
	 */
	public abstract Map<Integer, String> getColIndexNameMap() throws AbstractSourceException;
	
	/**
	 *获取指定标题行对应的列序号到列名的映射
	 *
	 * @param titleLine
	 * @return
	 * @throws AbstractSourceException
	 */
	public Map<Integer, String> getColIndexNameMap(int titleLine) throws AbstractSourceException{
		// Default that ignores titleLine; Excel03Model and Excel07Model both override it to honour
		// rows other than the first.
		return getColIndexNameMap();
	}

	/**
	 * 获取列内容类型映射（在指定的行数之内，若遇到第一个非string类型，就直接返回非string类型）
	 * 
	 * @return
	 * @throws AbstractSourceException
	 */
	public abstract Map<String, Set<String>> getColTypeMap() throws AbstractSourceException;

	/**
	 * 获取列内容类型（在指定的行数之内，若遇到第一个非string类型，就直接返回非string类型）
	 * 
	 * @return
	 * @throws AbstractSourceException
	 */
	public abstract String getColType(int colIndex) throws AbstractSourceException;

	/**
	 * 获取列内容类型（在指定的标题行和指定的行数之内，若遇到第一个非string类型，就直接返回非string类型）
	 * 
	 * @return
	 * @throws AbstractSourceException
	 */
	public String getColType(int colIndex, int titleLine) throws AbstractSourceException{
		// Default that ignores titleLine and answers from the default header row.
		return getColType(colIndex);
	}

	/**
	 * 取前N行数据
	 * 
	 * @param params
	 * @throws AbstractSourceException
	 * @throws DataSourcePersistenceException
	 */
	public abstract ResultContent topNRow(RunningTimeParams params, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException;

	/**
	 * 设置列名映射
	 *
	 * @param colIndexNameMap
	 */
	public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
		// Replacing the cache also controls reparsing: setting null makes the next Excel03Model
		// getColIndexNameMap() parse the file again.
		this.colIndexNameMap = colIndexNameMap;
	}

	/**
	 * 设置类型映射
	 *
	 * @param colTypeMap
	 */
	public void setColTypeMap(Map<String, Set<String>> colTypeMap) {
		// In Excel03Model a null or empty map here makes the next getColTypeMap() parse again,
		// because that cache is used only when it is non-empty.
		this.colTypeMap = colTypeMap;
	}

	/**
	 * 获取本地文件路径
	 * 
	 * @param filePathName
	 * @return
	 * @throws FileSourceFileAccessException
	 */
	public String getFileLocalPath(String filePathName) throws FileSourceFileAccessException {
		// Persistent storage is tried first. If the file is not there, the upload visitor is used
		// without checking that it exists, so a file missing from both places fails in
		// getLocalFileSystemFile.
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, filePathName);
		if (!file.exists()) {
			file = FileFactory.newFileVisitor(TempFileType.UPLOAD, filePathName);
		}
		try {
			return file.getLocalFileSystemFile().getPath();
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// reach the more specific not-found exception.
			throw new FileSourceFileNotFoundException(e);
		} catch (IOException e) {
			throw new FileSourceFileAccessException(e);
		}
	}

	/**
	 * 获取文件的输入流
	 * 
	 * @param filePathName
	 * @return
	 * @throws FileSourceFileAccessException
	 */
	public InputStream getFileInputStream(String filePathName) throws FileSourceFileAccessException {
		// Uses the same persistent-then-upload lookup as getFileLocalPath. The caller owns the
		// returned stream and must close it, as Excel03Model does in its finally blocks.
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
