/*
 * Reads delimited text files (CSV, or TXT when the suffix is .txt) with CSVReaderExt, using the
 * source's split sign, quote character and character set. At design time, the header row gives the
 * column names. defineType then reopens the file once per column to infer that column's Java type
 * from sample rows. At run time, each row is streamed and its cells are keyed by header name in a
 * reused map. The row then goes through filterRow, and the result is collected for a preview,
 * written to an IDataSourceWriter, or counted. The duplicate-name counter and the row maps live in
 * ThreadCache, and each method that sets them removes them in its finally block.
 */
package com.dornemex.abi.data.domain.source.file.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.abi.data.domain.source.file.FileResult;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.parser.CSVReaderExt;
import com.dornemex.abi.data.domain.unionsource.EntityExtractContext;
import com.dornemex.abi.data.exception.AbstractFileSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceFileAccessException;
import com.dornemex.abi.data.exception.file.FileSourceFileNotFoundException;
import com.dornemex.abi.data.exception.file.FileSourceFileParseException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FileEntity;
import com.dornemex.abi.data.model.designtime.source.TextSource;
import com.dornemex.abi.data.model.runtime.Field;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;
import com.dornemex.abi.data.model.runtime.RuntimeFilterUtil;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;
import com.dornemex.abi.data.model.vo.PreviewDataModel;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only the name prefix and the suffix; every reader, map and counter is local or per-thread,
 * so one instance reads whichever TextSource it is handed.
 */
public class TextSourceDomain extends AbstractFileSourceDomain {
	/**
	 * Prefix for the names of blank header cells, followed by the zero-based cell position; for
	 * example, a blank cell at position 2 becomes column2.
	 */
	private static final String COLUMN = "column";

	/**
	 * File extension including its dot. It chooses the leaf type and is cut from file names to
	 * build display names and aliases.
	 */
	private String suffix;

	public TextSourceDomain(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Uses the first row as the header. Column names come from one pass of getColunms, then each
	 * column's type comes from its own defineType pass, so a file with N columns is opened N+1
	 * times. Fields are added for keys 0 to size-1, which are the keys getColunms puts in the map.
	 */
	public Table<Field> getTable(TextSource fileSource, String tableName) throws AbstractFileSourceException {

		Table<Field> table = null;
		// 得到属性列信息.
		FileResult result = getColunms(fileSource);
		table = new Table<Field>();
		table.setName(tableName);
		table.setSource(fileSource.getName());
		// 给属性列配属性.
		int columnCount = result.getColIndexAndNameMap().size();
		for (int col = 0; col < columnCount; col++) {
			Field field = new Field();
			String colName = result.getColIndexAndNameMap().get(col);
			field.setName(colName);
			String className = defineType(col, fileSource);
			field.setClassName(className);
			field.setDataType(DataTypeUtil.parseDataType(className));
			table.addField(field);
		}
		return table;
	}

	// 获取指定行的指定列信息
	private Table<Field> getTable(TextSource fileSource, String tableName, int titleLine) throws AbstractFileSourceException {

		// Same as the first-row getTable, except that names come from row titleLine (1-based) and
		// type sampling skips every row up to it. If titleLine is greater than
		// getDefineTypeRowCount(), the header row is never reached and the table gets no fields.
		Table<Field> table = null;
		// 得到属性列信息.
		FileResult result = getColunms(fileSource, titleLine);
		table = new Table<Field>();
		table.setName(tableName);
		table.setSource(fileSource.getName());
		// 给属性列配属性.
		int columnCount = result.getColIndexAndNameMap().size();
		for (int col = 0; col < columnCount; col++) {
			Field field = new Field();
			String colName = result.getColIndexAndNameMap().get(col);
			field.setName(colName);
			String className = defineType(col, fileSource, titleLine);
			field.setClassName(className);
			field.setDataType(DataTypeUtil.parseDataType(className));
			table.addField(field);
		}
		return table;
	}

	/**
	 * Adds one leaf for the source's single file; its type is txt only when the suffix is exactly
	 * .txt, otherwise csv. The name is the file name before the last occurrence of the suffix,
	 * e.g. sales.csv with .csv gives sales; the file name must contain the suffix, since
	 * lastIndexOf returns -1 otherwise and substring throws.
	 */
	private void addLeafNodesToRoot(AbstractSource source, FolderNode root) {
		TextSource fileSource = (TextSource) source;
		LeafNode leafNode = new LeafNode();
		// 设置类型
		leafNode.setType("csv");
		if (suffix.equals(".txt")) {
			leafNode.setType("txt");
		}
		// 设置名称
		String fileName = fileSource.getFileName().substring(0, fileSource.getFileName().lastIndexOf(this.suffix));
		leafNode.setName(fileName);
		// 显示名称
		leafNode.setDisplayName(fileName);
		// 注释
		leafNode.setCommentInfo(fileName);
		root.addChild(leafNode);
	}

	@Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractFileSourceException {
		FolderNode root = new FolderNode();
		this.addLeafNodesToRoot(source, root);
		return root;
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String tableName) throws AbstractFileSourceException {
		TextSource fs = (TextSource) source;

		// Always takes column names from the first row; the overload below is the one that honours
		// a FileEntity title line.
		Table<Field> table = getTable(fs, tableName);
		Entity entity = Entity.fromTable(table);

		// The alias is the file name with the suffix cut off, the same rule addLeafNodesToRoot
		// uses for the leaf name.
		entity.setAlias(fs.getFileName().substring(0, fs.getFileName().lastIndexOf(this.suffix)));

		return DesigntimeDataObject.createSingleDataObject(entity);
	}

	// 获取实体属性字段
	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String tableName, AbstractEntity abstractEntity)
			throws AbstractFileSourceException {
		TextSource fs = (TextSource) source;

		int titleLine = 0;
		if (abstractEntity instanceof FileEntity) {
			//未设置标题行时为0，以第一行作为属性列
			titleLine = ((FileEntity) abstractEntity).getTitleLine();
		}
		Table<Field> table;
		// Only a positive title line selects the title-line variant; zero or a negative value
		// falls back to the first-row header.
		if (titleLine > 0) {
			table = getTable(fs, tableName, titleLine);
		} else {
			table = getTable(fs, tableName);
		}
		Entity entity = Entity.fromTable(table);

		entity.setAlias(fs.getFileName().substring(0, fs.getFileName().lastIndexOf(this.suffix)));

		return DesigntimeDataObject.createSingleDataObject(entity);
	}

	// 获取预览数据
	@Override
	public PreviewDataModel doGetPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rowCount) throws AbstractSourceException {
		TextSource fileSource = (TextSource) runtimeEntity.getSource();
		// The always-false case is detected before the file is opened, so no reading is done for
		// it.
		RuntimeFilterUtil.Prediction prediction = this.initRuntimeFilter(runtimeEntity);
		if (prediction.isAlwaysFalse()) {
			// 恒假，直接返回空数据
			return new PreviewDataModel(new ArrayList<Object[]>());
		}

		IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();

		// Stays empty if reading fails with an AbstractDataSourceException or an interruption:
		// those are only logged, so the caller gets an empty preview instead of an exception.
		List<Object[]> result = Collections.emptyList();
		try {
			result = readAndFilter(null, rowCount, fileSource, true, iRuntimeFilter, runtimeEntity, null);
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
		} catch (InterruptedException e) {
			LogUtil.error(e.getMessage(), e);
		}
		return new PreviewDataModel(result);
	}

	// 取数
	private List<Object[]> readAndFilter(IDataSourceWriter dataSourceWriter, int rowCount, TextSource fileSource, boolean isPreview, IRuntimeFilter iRuntimeFilter,
			RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {
		
		int titleLine = this.getTitleLine(runtimeEntity);
        int headerRowIndex = titleLine - 1;
        
		FileResult fileResult = new FileResult();
		InputStreamReader streamReader = null;
		List<Object[]> previewResult = new ArrayList<Object[]>();
		CSVReaderExt ext = null;

		String path = fileSource.getFileUrl();
		String textLimitSign = fileSource.getTextLimitSign();
		// Resets the per-thread rename counter and row maps before reading; the finally block
		// removes them again.
		ThreadCache.setIndex(0);
		ThreadCache.setRow(new HashMap<>());
		ThreadCache.setRowWithCalculate(new HashMap<>());
		ResultContent rc = new ResultContent();
		// Opened before the try, so a missing or unreadable file propagates the exception from
		// getLocalFileInputStream directly.
		InputStream inputStream = this.getLocalFileInputStream(path);
		try {
			streamReader = new InputStreamReader(inputStream, fileSource.getCharacterSet());
			// Only the first character of the split sign and of the text limit sign is used; a
			// blank text limit sign means the double quote.
			ext = new CSVReaderExt(streamReader, fileSource.getSplitSign().charAt(0), StringUtils.isBlank(textLimitSign) ? '\"' : textLimitSign.charAt(0));

			int rowIndex = 0;
			// One map is reused for all rows and cleared at the end of each iteration; filterRow
			// receives each row's values keyed by column name.
			Map<String, String> row = new HashMap<String, String>();
			ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
			while (ext.isHasNext()) {
				// 等待取消取数时的中断标志判断
				ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
				String[] arr = ext.readNext();
				// Checked after a row is read but before it is used, so a preview stops once
				// rowCount rows are collected. During extraction rowCount is -1, but this never
				// stops the loop because isPreview is false.
				if (previewResult.size() >= rowCount && isPreview) {
					break;
				}
				// Null or empty rows are skipped before rowIndex is advanced, so blank lines never
				// count toward the title line.
				if (null == arr || arr.length == 0) {
					continue;
				}
				if (rowIndex == headerRowIndex) { // 得到列名
					for (int n_ = 0; n_ < arr.length; n_++) {
						// Repeated names get an underscore and a counter shared across the header,
						// e.g. a,a,b,a yields a, a_1, b, a_2; tabs become spaces and ends are
						// trimmed.
						String colName = StringUtils.isBlank(arr[n_]) ? (COLUMN + n_) : arr[n_];
						colName = colName.replaceAll("\t", " ").trim();
						if (fileResult.getColIndexAndNameMap().containsValue(colName)) {
							Integer j = ThreadCache.getIndex() + 1;
							colName = colName + "_" + j;
							ThreadCache.setIndex(j);
						}
						fileResult.getColIndexAndNameMap().put(n_, colName);
					}
					fileResult.setColumnCount(arr.length);
				} else if (rowIndex > headerRowIndex) { // 取数
					// 对于大数据来说，这里避免空间重复申请，使用clear()来重用对象
					for (int j = 0; j < arr.length; j++) {
						// A cell whose index has no header name is stored under a null key; a
						// short row simply lacks entries for its missing columns, because the map
						// was cleared.
						row.put(fileResult.getColIndexAndNameMap().get(j), arr[j]);
					}
					// rowIndex + 1 is the 1-based position of this row among non-empty rows. A
					// null or empty result emits nothing for the row.
					List<Map<String, Object>> rowValueList = filterRow(rowIndex + 1, row, iRuntimeFilter, runtimeEntity, rc);

					if (CollectionUtils.isNotEmpty(rowValueList)) {
						// 列行转换，每行数据会变成若干行，对rowValueList中的行进行循环
						for (Map<String, Object> rowValue : rowValueList) {
							Object[] objects = this.getOutputData(rowValue, runtimeEntity, isPreview);
							// dealOneRow is called for every output row, in preview too, and
							// before the preview limit is checked.
							if (progressProcessor != null) {
								progressProcessor.dealOneRow();
							}
							if (isPreview) {
								// Needs its own limit check because a single source row can expand
								// into several output rows.
								if (previewResult.size() >= rowCount) {
									break;
								}
								previewResult.add(objects);
							} else {
								dataSourceWriter.writeData(objects);
								if (progressProcessor != null) {
									progressProcessor.writeOneRow();
									// 如果是模样模式，调试时，读到足够的数据跳出
									if (progressProcessor.isDataLimit()) {
										// Returns the preview list, which stays empty in
										// extraction; doExtractData ignores the result.
										return previewResult;
									}
								}
							}
						}
					}
				}
				// Runs for rows before the header, the header row and data rows alike, so rowIndex
				// counts every non-empty row read.
				row.clear();
				rowIndex += 1;
			}
		} catch (UnsupportedEncodingException e) {
			// Encoding and read failures both surface as FileSourceFileParseException.
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			// 释放资源
			CloseUtil.close(new Closeable[]{streamReader, inputStream, ext});
		}

		return previewResult;
	}

	// 数据提取
	@Override
	public String doExtractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {
		// Wraps a full extraction in a trace span named after the entity alias. Rows go straight
		// to dataSourceWriter, and null is returned both after extraction and when the filter is
		// always false.
		TraceSpan traceSpan = null;
		try {
			traceSpan = TracerUtil.create(Messages.getMLS("TXTDataTable", "TXT数据表[", Messages.ProjectName.ABI_DATA) + runtimeEntity.getAlias()
					+ Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA));
			traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
			traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA), runtimeEntity.getName());
			traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA), runtimeEntity.getAlias());

			TextSource fileSource = (TextSource) runtimeEntity.getSource();

			RuntimeFilterUtil.Prediction prediction = this.initRuntimeFilter(runtimeEntity);
			if (prediction.isAlwaysFalse()) {
				// 恒假，直接返回空数据
				return null;
			}

			IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
			// 可以下推，至此处理.
			this.readAndFilter(dataSourceWriter, -1, fileSource, false, iRuntimeFilter, runtimeEntity, progressProcessor);

		} finally {
			// 释放资源
			TracerUtil.close(traceSpan);
		}
		return null;
	}

	// 取得文件列和列名的map
	private FileResult getColunms(TextSource textSource) throws AbstractFileSourceException {
		InputStreamReader streamReader = null;
		CSVReaderExt ext = null;
        FileResult fileResult = new FileResult();
		// Reads only the first non-null row as the header. The loop ends on the next row, or once
		// getDefineTypeRowCount() rows have been counted, so a count of 0 yields no columns. Null
		// rows are skipped without being counted.
		Integer colIndex = 0;
		ThreadCache.setIndex(colIndex);
		String filePathName = textSource.getFileUrl();
		int rowNo = textSource.getDefineTypeRowCount(); // 从首行取多少行确定数据类型
		String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();
		InputStream inputStream = this.getLocalFileInputStream(filePathName);
		try {
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, spliter.charAt(0), StringUtils.isBlank(textLimitSign) ? '\"' : textLimitSign.charAt(0));
			int i = 0;
			// 遍历文件内容（行），取得文件列信息
			while (ext.isHasNext()) {
				String[] arr = ext.readNext();
				if (rowNo == i) { // 只遍历前rowNo行
					break;
				}
				if (null == arr) {
					continue;
				}
				if (i == 0) {
					for (int n = 0; n < arr.length; n++) {
						// 如果字段名为空，用column+列号作为字段名
						String colName = ((null == arr[n]) || (StringUtils.isBlank(arr[n]))) ? (COLUMN + n) : arr[n];
						// 如果存在相同的字段名，在原字段名后加一个索引号
						if (fileResult.getColIndexAndNameMap().containsValue(colName.trim())) {
							Integer j = ThreadCache.getIndex() + 1;
							colName += "_" + j;
							ThreadCache.setIndex(j);
						}
						fileResult.getColIndexAndNameMap().put(n, colName.replaceAll("\t", " ").trim());
					}
					fileResult.setColumnCount(arr.length);
					i++;
				} else {
					// 如果当前读入的文件内容不在第一行，直接返回
					break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			ThreadCache.removeIndex();
			// 释放资源
			CloseUtil.close(new Closeable[]{streamReader, inputStream, ext});
		}
		return fileResult;
	}

	// 取得指定标题行的列和列名的map
	private FileResult getColunms(TextSource textSource, int titleLine) throws AbstractFileSourceException {
		
		if (titleLine <= 0) {
			//未设置标题行时以第一行作为属性列
			return this.getColunms(textSource);
		}
		
		InputStreamReader streamReader = null;
		CSVReaderExt ext = null;
		FileResult fileResult = new FileResult();
		Integer colIndex = 0;
		ThreadCache.setIndex(colIndex);
		String filePathName = textSource.getFileUrl();
		int rowNo = textSource.getDefineTypeRowCount(); // 从首行取多少行确定数据类型
		String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();
		InputStream inputStream = this.getLocalFileInputStream(filePathName);
		try {
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, spliter.charAt(0), StringUtils.isBlank(textLimitSign) ? '\"' : textLimitSign.charAt(0));
			int i = 0;
			int targetRow = titleLine - 1;
			// 遍历文件内容（行），取得文件列信息
			while (ext.isHasNext()) {
				String[] arr = ext.readNext();
				if (rowNo == i) { // 只遍历前rowNo行
					break;
				}
				if (null == arr) {
					continue;
				}
				if (i == targetRow) {
					for (int n = 0; n < arr.length; n++) {
						// 如果字段名为空，用column+列号作为字段名
						String colName = ((null == arr[n]) || (StringUtils.isBlank(arr[n]))) ? (COLUMN + n) : arr[n];
						// 如果存在相同的字段名，在原字段名后加一个索引号
						if (fileResult.getColIndexAndNameMap().containsValue(colName.trim())) {
							Integer j = ThreadCache.getIndex() + 1;
							colName += "_" + j;
							ThreadCache.setIndex(j);
						}
						fileResult.getColIndexAndNameMap().put(n, colName.replaceAll("\t", " ").trim());
					}
					fileResult.setColumnCount(arr.length);
				} else if (i > targetRow) {
					// 已越过标题行，直接返回
					break;
				}
				i++;
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			ThreadCache.removeIndex();
			// 释放资源
			CloseUtil.close(new Closeable[]{streamReader, inputStream, ext});
		}
		return fileResult;
	}

	// 确定数据类型
	private String defineType(int colIndex, TextSource textSource) throws AbstractFileSourceException {
		// Passing 1 makes type sampling skip only the first row, which matches the first-row
		// header used by the plain getTable.
		return defineType(colIndex, textSource, 1);
	}

	// 确定数据类型（指定标题行）
	private String defineType(int colIndex, TextSource textSource, int titleLine) throws AbstractFileSourceException {
		InputStreamReader streamReader = null;
		CSVReaderExt ext = null;
		String className = null;
		String filePathName = textSource.getFileUrl();
		int rowNo = textSource.getDefineTypeRowCount(); // 从首行取多少行确定数据类型
		String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();
		InputStream inputStream = this.getLocalFileInputStream(filePathName);
		try {
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, spliter.charAt(0), StringUtils.isBlank(textLimitSign) ? '\"' : textLimitSign.charAt(0));
			int i = 0;
			Set<String> set = new HashSet<String>();
			// 遍历文件内容（行），取得文件列信息
			while (ext.isHasNext()) {
				String[] arr = ext.readNext();
				if (rowNo == i) {
					break;
				}
				// Rows up to and including the title line are skipped as the header.
				if (null != arr && i >= titleLine) {// 标题行及之前的行不参与类型判断
					String v = (colIndex < arr.length ? arr[colIndex] : "");
					// 对值两端进行去空格处理，两端带空格时按数值处理会取不到数据
					v = v.trim();
					
					className = calculateType2(v);
				}
				// className keeps its previous value on rows that are not sampled, so header rows
				// add null to the set before any value has been typed.
				set.add(className);
				i++;
				// One String sample ends sampling early, because a single String already decides
				// the result.
				if ("java.lang.String".equals(className)) {
					break;
				}
			}
			// Any String gives String. Several distinct entries are merged by calculate. A single
			// non-null entry is returned as it is. An empty set, or one holding only null, gives
			// String.
			if (set.contains("java.lang.String")) {
				return "java.lang.String";
			} else if (set.size() > 1) {
				return calculate(set);
			} else {
				if (!set.isEmpty() && set.toArray()[0] != null) {
					return (set.size() > 0 ? set.toArray()[0].toString() : "java.lang.String");
				} else {
					return "java.lang.String";
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			// 释放资源
			CloseUtil.close(new Closeable[]{streamReader, inputStream, ext});
		}
	}

	@Override
	public long doGetDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractFileSourceException {
		// Counts the rows an extraction would produce. With no filter and no column-to-row
		// conversion, every row after the header is counted by ext.count() without building a map.
		// Otherwise each data row goes through filterRow and adds the number of rows it returns.
		int titleLine = this.getTitleLine(runtimeEntity);
        int headerRowIndex = titleLine - 1;
        
		InputStream inputStream = null;
		InputStreamReader streamReader = null;
		CSVReaderExt ext = null;
		FileResult fileResult = new FileResult();
		TextSource textSource = (TextSource) runtimeEntity.getSource();
		String textLimitSign = textSource.getTextLimitSign();
		ThreadCache.setIndex(0);
		ThreadCache.setRow(new HashMap<>());
		ThreadCache.setRowWithCalculate(new HashMap<>());
		int rowCount = 0;

		try {
			inputStream = this.getLocalFileInputStream(textSource.getFileUrl());
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, textSource.getSplitSign().charAt(0),
					StringUtils.isBlank(textLimitSign) ? '\"' : textLimitSign.charAt(0));
			// The always-false check runs after the file is opened; the finally block still closes
			// it.
			RuntimeFilterUtil.Prediction prediction = this.initRuntimeFilter(runtimeEntity);
			if (prediction.isAlwaysFalse()) {
				// 恒假，直接返回空数据
				return 0;
			}
			IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
			int r = 0;
			Map<String, String> row = new HashMap<String, String>();
			ResultContent rc = new ResultContent();
			while (ext.isHasNext()) {
				//当不存在过滤条件，也没有列转行时，是可以快速统计的
				//快速统计时只需要统计标题行后面的行数就OK，标题行之前的可以直接忽略不计
				if (!this.hasFilterOrColumnToRow(runtimeEntity) && r > headerRowIndex) {
					rowCount += ext.count();
					continue;
				}
				
				String[] arr = ext.readNext();
				if (null != arr && arr.length != 0) {
					if (r == headerRowIndex) { // 得到列名
						for (int n_ = 0; n_ < arr.length; n_++) {
							String colName = StringUtils.isBlank(arr[n_]) ? (COLUMN + n_) : arr[n_];
							colName = colName.replaceAll("\t", " ").trim();
							if (fileResult.getColIndexAndNameMap().containsValue(colName)) {
								// Here a duplicate name gets its column position appended with no
								// separator, e.g. a,a gives a and a1, unlike the underscore scheme
								// in readAndFilter and getColunms.
								colName += n_;
							}
							fileResult.getColIndexAndNameMap().put(n_, colName);
						}
						fileResult.setColumnCount(arr.length);
					} else if (r > headerRowIndex) { // 取数 对于大数据来说，这里避免空间重复申请，使用clear()来重用对象
						for (int j = 0; j < arr.length; j++) {
							row.put(fileResult.getColIndexAndNameMap().get(j), arr[j]);
						}
						List<Map<String, Object>> rowValue = filterRow(rowCount + 1, row, iRuntimeFilter, runtimeEntity, rc);

						if (CollectionUtils.isNotEmpty(rowValue)) {
							// 列行转换，每行数据会变成若干行，直接把列转行后的总行数累加到rowCount上
							rowCount += rowValue.size();
						}
					}
					r++;
					row.clear();
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
		} catch (IOException e) {
			throw new FileSourceFileParseException(e);
		} finally {
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			// 释放资源
			CloseUtil.close(new Closeable[]{streamReader, inputStream, ext});
		}
		return rowCount;
	}

	/**
	 * True when a pushdownable or unpushdownable filter is set, or when column-to-row properties
	 * exist on the original entity or on the extract context. In those cases rows must be parsed
	 * before they can be counted.
	 */
	private boolean hasFilterOrColumnToRow(RuntimeEntity runtimeEntity) {
		boolean isUnionColumnToRow = false;
		EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
		if (entityExtractContext != null && CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())) {
			isUnionColumnToRow = true;
		}
		return (runtimeEntity.getUnPushdownableFilter() != null) || (runtimeEntity.getPushdownableFilter() != null)
				|| CollectionUtils.isNotEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties()) || isUnionColumnToRow;
	}

	// 获取本地的文件流
	private InputStream getLocalFileInputStream(String filePathName) throws AbstractFileSourceException {
		// Looks in the persisted data-modeling store first and falls back to the temporary upload
		// area when the file is absent there. A FileNotFoundException becomes
		// FileSourceFileNotFoundException, and other IOExceptions become
		// FileSourceFileAccessException.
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
	
	/**
	 * Returns the original FileEntity's title line when it is positive, else 1. A null entity, or
	 * one that is not a FileEntity, also gives 1, so runtime reads take the first non-empty row as
	 * the header by default.
	 */
	private int getTitleLine(RuntimeEntity runtimeEntity) {
		if (runtimeEntity != null && runtimeEntity.getOrinalEntity() instanceof FileEntity) {
			int tl = ((FileEntity)runtimeEntity.getOrinalEntity()).getTitleLine();
			if (tl > 0) {
				return tl;
			}
		}
		
		return 1;
	}

}
