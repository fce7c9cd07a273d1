/*
 * Reads delimited text files (the name suffix picks "txt" or "csv") and serves them as one-table
 * sources: a one-leaf tree, design-time column names and types, filtered preview rows, extraction
 * into a writer, and a record count. Every operation opens its own stream through
 * getLocalFileInputStream, which tries the persistent data-modeling directory and then the upload
 * temp directory. It parses with CSVReaderExt, using the source's separator and quote character (a
 * double quote when none is set), and closes the readers in a finally block. Header naming relies
 * on a per-thread counter in ThreadCache, which each pass sets at its start and removes when done.
 * Title lines are 1-based, and the first row is the header by default.
 */
package com.dornemex.abi.table.domain.source.file.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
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
import com.dornemex.abi.data.domain.source.file.FileResult;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.parser.CSVReaderExt;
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
 * 
 * text文件
 *
 */
public class TextSourceDomain extends AbstractFileSourceDomain {
    /**
     * Prefix for blank header cells; the column position is appended, so a blank third cell
     * becomes "column2".
     */
    private static final String COLUMN = "column";

    /**
     * The suffix is cut from the file name to form the leaf name and the entity alias. Only ".txt"
     * gives the leaf type "txt"; any other suffix gives "csv".
     */
    private String suffix;// 文件后缀，如.txt

    public TextSourceDomain(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Takes column names from the first non-null row, then asks defineType for each column's class
     * name and maps it to a DataType. Every defineType call reopens and rescans the file, so the
     * work grows with the number of columns times the number of sampled rows.
     */
    public Table<Field> getTable(TextSource fileSource, String tableName) throws AbstractFileSourceException {
        Table<Field> table = null;
        FileResult result = getColunms(fileSource);
        table = new Table<Field>();
        table.setName(tableName);
        table.setSource(fileSource.getName());
        // Header keys are put as 0..n-1 in order, so the map size gives the column count and each
        // position has a name.
        int columnCount = result.getColIndexAndNameMap().size();
        for (int col = 0; col < columnCount; col++) {
            Field field = new Field();
            String columnName = result.getColIndexAndNameMap().get(col);
            field.setName(columnName);
            String className = defineType(col, fileSource);
            field.setClassName(className);
            field.setDataType(DataTypeUtil.parseDataType(className));
            table.addField(field);
        }
        return table;
    }

    /**
     * 支持有标题行的TXT文件
     *
     * @param titleLine  标题所在的行号
     */
    private Table<Field> getTable(TextSource fileSource, String tableName, int titleLine) throws AbstractFileSourceException {
        Table<Field> table = null;
        FileResult result = getColunms(fileSource, titleLine);
        table = new Table<Field>();
        table.setName(tableName);
        table.setSource(fileSource.getName());
        int columnCount = result.getColIndexAndNameMap().size();
        for (int col = 0; col < columnCount; col++) {
            Field field = new Field();
            String columnName = result.getColIndexAndNameMap().get(col);
            field.setName(columnName);
            String className = defineType(col, fileSource, titleLine);
            field.setClassName(className);
            field.setDataType(DataTypeUtil.parseDataType(className));
            table.addField(field);
        }
        return table;
    }

    /**
     * Always adds exactly one leaf for the source, typed "txt" or "csv" from the suffix.
     */
    private void addLeafNodesToRoot(AbstractSource source, FolderNode root) {
        TextSource fileSource = (TextSource) source;
        LeafNode leafNode = new LeafNode();
        leafNode.setType("csv");
        if (suffix.equals(".txt")) {
            leafNode.setType("txt");
        }
        // The name is everything before the last occurrence of the suffix, e.g. "q1.sales.txt"
        // with ".txt" gives "q1.sales".
        String fileName = fileSource.getFileName().substring(0, fileSource.getFileName().lastIndexOf(suffix));
        leafNode.setName(fileName);
        leafNode.setDisplayName(fileName);
        leafNode.setCommentInfo(fileName);
        root.addChild(leafNode);
    }

    /**
     * The returned folder always holds the single leaf built for this file.
     */
    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractFileSourceException {
        FolderNode root = new FolderNode();
        addLeafNodesToRoot(source, root);
        return root;
    }

    /**
     * Uses the first row as the header; the alias is the file name without its suffix.
     */
    @Override
    public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String tableName)
            throws AbstractFileSourceException {
        TextSource fs = (TextSource) source;
        Table<Field> table = getTable(fs, tableName);
        Entity entity = Entity.fromTable(table);
        entity.setAlias(fs.getFileName().substring(0, fs.getFileName().lastIndexOf(suffix)));
        return DesigntimeDataObject.createSingleDataObject(entity);
    }

    @Override
    public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String tableName, AbstractEntity abstractEntity)
            throws AbstractFileSourceException {
        TextSource fs = (TextSource) source;
        // Stays 0 when the entity is not a FileEntity, so the plain first-row header path is
        // taken.
        int titleLine = 0;
        if (abstractEntity instanceof FileEntity) {
            FileEntity fileEntity = (FileEntity) abstractEntity;
            titleLine = fileEntity.getTitleLine();
        }
        Table<Field> table;
        if (titleLine > 0) {
            // 有标题行的TXT文件
            table = getTable(fs, tableName, titleLine);
        } else {
            table = getTable(fs, tableName);
        }
        Entity entity = Entity.fromTable(table);
        entity.setAlias(fs.getFileName().substring(0, fs.getFileName().lastIndexOf(suffix)));
        return DesigntimeDataObject.createSingleDataObject(entity);
    }

    /**
     * An always-false prediction returns an empty preview without opening the file. Any other case
     * reads at most rowCount filtered records.
     */
    @Override
    public PreviewDataModel doGetPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int rowCount) throws AbstractSourceException {
        TextSource fileSource = (TextSource) runtimeEntity.getSource();

        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            return new PreviewDataModel(new ArrayList<Object[]>());
        }
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();

        // If readAndFilter throws one of the two caught exceptions, the error is logged and the
        // preview is built from this empty list.
        List<Object[]> result = Collections.emptyList();
        try {
            // The writer and progress processor can be null here because preview mode only
            // collects rows into the returned list.
            result = readAndFilter(null, rowCount, fileSource, true, iRuntimeFilter, runtimeEntity, null);
        } catch (AbstractDataSourceException e) {
            LogUtil.error(e.getMessage(), e);
        } catch (InterruptedException e) {
            LogUtil.error(e.getMessage(), e);
        }
        return new PreviewDataModel(result);
    }

    /**
     * Core scan shared by preview and extraction. Only non-empty rows advance rowIndex. The row at
     * headerRowIndex supplies column names, and each later row is keyed by those names and passed
     * to filterRow, which can yield zero or more records. Each record is turned into an output
     * array. Preview mode collects arrays until rowCount is reached. Extraction writes each array
     * to dataSourceWriter and stops early when the progress processor reports its data limit.
     */
    private List<Object[]> readAndFilter(IDataSourceWriter dataSourceWriter, int rowCount, TextSource fileSource, boolean isPreview, IRuntimeFilter iRuntimeFilter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {
        int titleLine = getTitleLine(runtimeEntity);

        // getTitleLine returns at least 1, so this 0-based index is at least 0.
        int headerRowIndex = titleLine - 1;

        FileResult fileResult = new FileResult();
        InputStreamReader streamReader = null;
        List<Object[]> previewResult = new ArrayList<Object[]>();
        CSVReaderExt ext = null;
        String path =fileSource.getFileUrl();
		String textLimitSign = fileSource.getTextLimitSign();
        // Per-thread state starts fresh for this scan and is removed in the finally block, so
        // nothing from an earlier call on the same thread carries over.
        ThreadCache.setIndex(0);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<>());
        ResultContent rc = new ResultContent();
        // The stream is opened before the try, so a missing or unreadable file throws before any
        // reader exists.
        InputStream inputStream = getLocalFileInputStream(path);
        try {
            streamReader = new InputStreamReader(inputStream, fileSource.getCharacterSet());
            // Only the first character of the split sign and of the text-limit sign is used.
            ext = new CSVReaderExt(streamReader, fileSource.getSplitSign().charAt(0),
            		StringUtils.isBlank(textLimitSign)?"\"".charAt(0):textLimitSign.charAt(0));
            int rowIndex = 0;
            Map<String, String> row = new HashMap<String, String>();
            // The request context is fetched once and then checked on every row, so an interrupted
            // request stops the scan between rows.
            ServerRequestInvokeContext serverRequestInvokeContext = ServerRequestInvokeContext.get();
            while (ext.isHasNext()) {
            	ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
                String[] arr = ext.readNext();

                // 预览先返回指定数量
                if (previewResult.size() >= rowCount && isPreview) {
                    return previewResult;
                }
                // Blank or unparsable lines are skipped before rowIndex is incremented, so they do
                // not count toward the title line position.
                if (null == arr || arr.length == 0) {
                    continue;
                }
                if (rowIndex == headerRowIndex) {
                    // 标题行
                    for (int n = 0; n < arr.length; n++) {
                        // Tabs in a name become spaces and the result is trimmed before the
                        // duplicate check.
                        String colName = StringUtils.isBlank(arr[n]) ? COLUMN + n : arr[n];
                        colName = colName.replaceAll("\t", " ").trim();
                        // One counter serves the whole header, so suffixes keep rising across
                        // different names: "a","a","b","b" becomes "a","a_1","b","b_2".
                        if (fileResult.getColIndexAndNameMap().containsValue(colName)) {
                            Integer j = ThreadCache.getIndex() + 1;
                            colName = colName + "_" + j;
                            ThreadCache.setIndex(j);
                        }
                        fileResult.getColIndexAndNameMap().put(n, colName);
                    }
                    fileResult.setColumnCount(arr.length);
                } else if (rowIndex > headerRowIndex) {
                    // 数据行
                    for (int j = 0; j < arr.length; j++) {
                        // Cells are keyed by the header name at the same position. A row shorter
                        // than the header leaves the missing columns out of the map.
                        row.put(fileResult.getColIndexAndNameMap().get(j), arr[j]);
                    }
                    // 过滤行，每行可能产生多条记录
                    List<Map<String, Object>> rowValueList = filterRow(rowIndex + 1, row, iRuntimeFilter, runtimeEntity, rc);
                    if (CollectionUtils.isNotEmpty(rowValueList)) {
                        for (Map<String, Object> rowValue : rowValueList) {
                            // 通过过滤的记录返回输出结果
                            Object[] objects = getOutputData(rowValue, runtimeEntity, isPreview);
                            // dealOneRow counts every record that passes the filter, including one
                            // that the preview then drops for being over the limit.
                            if (progressProcessor != null) {
                                progressProcessor.dealOneRow();
                            }
                            if (isPreview) {
                                // 预览则不写入，数量够就返回
                                if (previewResult.size() >= rowCount) {
                                    // This break only leaves the record loop. The check at the top
                                    // of the outer loop then returns the list when the next row is
                                    // read.
                                    break;
                                } else {
                                    previewResult.add(objects);
                                }
                            } else {
                                // 写入数据源
                                dataSourceWriter.writeData(objects);
                                if (progressProcessor != null) {
                                    progressProcessor.writeOneRow();
                                    // Returning here still runs the finally block, so the thread
                                    // state is cleared and the readers are closed.
                                    if (progressProcessor.isDataLimit()) {
                                        return previewResult;
                                    }
                                }
                            }
                        }
                    }
                }
                // The row map is reused, so it is cleared to keep one line's values out of the
                // next line.
                row.clear();
                rowIndex++;
            }
        } catch (UnsupportedEncodingException e) {
            throw new FileSourceFileParseException(e);
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            ThreadCache.removeIndex();
            ThreadCache.removeRow();
            ThreadCache.removeRowWithCalculate();
            CloseUtil.close(streamReader, inputStream, ext);
        }

        // In extraction mode this list is never filled, so callers get an empty list.
        return previewResult;
    }

    /**
     * Wraps the full extraction in a trace span named with the table alias and tagged with the
     * table name and alias. The result is always null. With an always-false prediction no data is
     * read, and the span is closed in every case.
     */
    @Override
    public String doExtractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
            throws AbstractSourceException, DataSourcePersistenceException, InterruptedException {
        TraceSpan traceSpan = null;
        try {
            traceSpan = TracerUtil.create(
                    Messages.getMLS("TXTDataTable", "TXT数据表[", Messages.ProjectName.ABI_DATA_TABLE) + runtimeEntity.getAlias()
                            + Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA_TABLE));
            traceSpan.addClassMethodAttribute(getClass().getName() + ".extractData");
            traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA_TABLE), runtimeEntity.getName());
            traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA_TABLE), runtimeEntity.getAlias());

            TextSource fileSource = (TextSource) runtimeEntity.getSource();

            RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
            if (prediction.isAlwaysFalse()) {
                return null;
            }
            IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
            // A limit of -1 with preview off means every filtered record goes to the writer.
            readAndFilter(dataSourceWriter, -1, fileSource, false, iRuntimeFilter, runtimeEntity, progressProcessor);
        } finally {
            TracerUtil.close(traceSpan);
        }
        return null;
    }

    /**
     * Builds the header from the first non-null row and returns as soon as it reaches the next
     * row. If defineTypeRowCount is 0, the check on the first iteration returns an empty result
     * with no columns. Unlike readAndFilter, only null rows are skipped here, not empty arrays.
     */
    private FileResult getColunms(TextSource textSource) throws AbstractFileSourceException {
        InputStreamReader streamReader = null;
        CSVReaderExt ext = null;
        FileResult fileResult = new FileResult();
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        String filePathName = textSource.getFileUrl();
        int rowNo = textSource.getDefineTypeRowCount();
        String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();

		InputStream inputStream = getLocalFileInputStream(filePathName);
		try {
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, spliter.charAt(0),
            		StringUtils.isBlank(textLimitSign)?"\"".charAt(0):textLimitSign.charAt(0));
			int i = 0;
			while (ext.isHasNext()) {
				String[] arr = ext.readNext();
				if (rowNo == i) {
					return fileResult;
				}
				if (null == arr) {
					continue;
				} else {
					if (i == 0) {
						for (int n = 0; n < arr.length; n++) {
							// Null or blank cells get a positional name such as "column0".
							String colName = (null != arr[n]) && !StringUtils.isBlank(arr[n]) ? arr[n] : COLUMN + n;
							// The duplicate check compares the trimmed name, and the "_" + counter
							// suffix is added before tabs are replaced: "a","a" gives "a","a_1".
							if (fileResult.getColIndexAndNameMap().containsValue(colName.trim())) {
								Integer j = ThreadCache.getIndex() + 1;
								colName = colName + "_" + j;
								ThreadCache.setIndex(j);
							}
							fileResult.getColIndexAndNameMap().put(n, colName.replaceAll("\t", " ").trim());
						}
						fileResult.setColumnCount(arr.length);
						i++;
					} else {
						return fileResult;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            ThreadCache.removeIndex();
			CloseUtil.close(streamReader, inputStream, ext);
        }
        // Reached when the file ends while still inside the header row, or when it has no rows; an
        // empty file gives zero columns.
        return fileResult;
    }

    /**
     * 从指定行获取标题
     *
     * @param titleLine  标题所在的行号
     */
    private FileResult getColunms(TextSource textSource, int titleLine) throws AbstractFileSourceException {
        if (titleLine <= 0) {
            return getColunms(textSource);
        }
        InputStreamReader streamReader = null;
        CSVReaderExt ext = null;
        FileResult fileResult = new FileResult();
        Integer colIndex = 0;
        ThreadCache.setIndex(colIndex);
        String filePathName = textSource.getFileUrl();
        String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();

		InputStream inputStream = getLocalFileInputStream(filePathName);
		try {
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, spliter.charAt(0),
            		StringUtils.isBlank(textLimitSign)?"\"".charAt(0):textLimitSign.charAt(0));
			int i = 0;
			int targetRow = titleLine - 1;
			while (ext.isHasNext()) {
				String[] arr = ext.readNext();
				if (null == arr) {
					continue;
				} else {
					if (i == targetRow) {
						for (int n = 0; n < arr.length; n++) {
							String colName = (null != arr[n]) && !StringUtils.isBlank(arr[n]) ? arr[n] : COLUMN + n;
							if (fileResult.getColIndexAndNameMap().containsValue(colName.trim())) {
								Integer j = ThreadCache.getIndex() + 1;
								colName = colName + "_" + j;
								ThreadCache.setIndex(j);
							}
							fileResult.getColIndexAndNameMap().put(n, colName.replaceAll("\t", " ").trim());
						}
						fileResult.setColumnCount(arr.length);
						break;
					} else {
						i++;
						continue;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            ThreadCache.removeIndex();
			CloseUtil.close(streamReader, inputStream, ext);
        }
        return fileResult;
    }

    /**
     * Treats the first row as the header.
     */
    private String defineType(int colIndex, TextSource textSource) throws AbstractFileSourceException {
        return defineType(colIndex, textSource, 1);
    }

    /**
     * @param titleLine  标题所在的行号，从1开始；小于1时按第一行为标题行
     */
    private String defineType(int colIndex, TextSource textSource, int titleLine) throws AbstractFileSourceException {
        InputStreamReader streamReader = null;
        CSVReaderExt ext = null;
        String className = null;
        String filePathName = textSource.getFileUrl();
        int rowNo = textSource.getDefineTypeRowCount();
        String spliter = textSource.getSplitSign();
		String textLimitSign = textSource.getTextLimitSign();
		InputStream inputStream = getLocalFileInputStream(filePathName);
        // For example, titleLine 3 makes rows with index 3 and up (fourth non-null row onward) the
        // data rows.
        int headerRowIndex = titleLine > 0 ? titleLine - 1 : 0;
        try {
            streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
            ext = new CSVReaderExt(streamReader, spliter.charAt(0),
            		StringUtils.isBlank(textLimitSign)?"\"".charAt(0):textLimitSign.charAt(0));
            int i = 0;
            int dataRowCount = 0;
            Set<String> set = new HashSet<String>();
            while (ext.isHasNext()) {
                String[] arr = ext.readNext();
                if (null == arr) {
                    continue;
                } else {
                    // i counts every non-null row, including the header and any rows above it.
                    if (i > headerRowIndex) {
                        // A row too short to reach this column is sampled as an empty string.
                        String v = colIndex < arr.length ? arr[colIndex] : "";
                        v = v.trim();
                        className = calculateType2(v);
                        set.add(className);
                        dataRowCount++;
                        if (dataRowCount >= rowNo) {
                            break;
                        }
                        // 如果该值与已遍历该列所有行类型都不是一致的，最终设置为String，所以如果是String直接不向下探测
                        if ("java.lang.String".equals(className)) {
                            break;
                        }
                    }
                    i++;
                }
            }
            // An empty set means the file has no data rows after the header.
            if (set.isEmpty()) {
                return "java.lang.String";
            } else if (set.contains("java.lang.String")) {
                return "java.lang.String";
            } else if (set.size() > 1) {
                return calculate(set);
            } else {
                // Only one distinct type was seen, so it becomes the column type, falling back to
                // String if it is null.
                Object first = set.toArray()[0];
                return null != first ? first.toString() : "java.lang.String";
            }
        } catch (UnsupportedEncodingException e) {
            throw new FileSourceFileParseException(e);
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            CloseUtil.close(streamReader, inputStream, ext);
        }
    }

    /**
     * Counts the records a full extraction would produce. With no filter and no column-to-row
     * setting, rows after the header are counted through ext.count() without being parsed or
     * filtered. Otherwise each data row goes through filterRow and the size of the returned list
     * is added, so one row expanded into three records adds 3.
     */
    @Override
    public long doGetDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractFileSourceException {
        int titleLine = getTitleLine(runtimeEntity);
        int headerRowIndex = titleLine - 1;
        InputStream inputStream = null;
        InputStreamReader streamReader = null;
        CSVReaderExt ext = null;
        FileResult fileResult = new FileResult();
        TextSource textSource = (TextSource) runtimeEntity.getSource();
        String textLimitSign = textSource.getTextLimitSign();
        // 设置局部索引
        ThreadCache.setIndex(0);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<>());

        // rowCount counts output records, not physical lines.
        int rowCount = 0;
        try {
            inputStream = getLocalFileInputStream(textSource.getFileUrl());
			streamReader = new InputStreamReader(inputStream, textSource.getCharacterSet());
			ext = new CSVReaderExt(streamReader, textSource.getSplitSign().charAt(0),
            		StringUtils.isBlank(textLimitSign)?"\"".charAt(0):textLimitSign.charAt(0));

			// The prediction is checked after the readers are opened, so returning 0 here still
			// closes them in the finally block.
			RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
            if (prediction.isAlwaysFalse()) {
                return 0;
            }
            IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();

            int r = 0;
            Map<String, String> row = new HashMap<>();
            ResultContent rc = new ResultContent();
            while (ext.isHasNext()) {
                // 没有过滤条件and合并列转行,优化:不需要处理数据,直接跳过
                if (!hasFilterOrColumnToRow(runtimeEntity) && r > headerRowIndex) {
                	rowCount += ext.count();
                    continue;
                }
                String[] arr = ext.readNext();
                if (null == arr || arr.length == 0) {
                    continue;
                }
                if (r == headerRowIndex) {
                    for (int n = 0; n < arr.length; n++) {
                        // Duplicates here get their position appended with no separator, e.g.
                        // "a","a" gives "a","a1", which differs from the "_" + counter naming used
                        // by the other scans.
                        String colName = StringUtils.isBlank(arr[n]) ? COLUMN + n : arr[n];
                        colName = colName.replaceAll("\t", " ").trim();
                        if (fileResult.getColIndexAndNameMap().containsValue(colName)) {
                        	colName = colName + n;
                        }
						fileResult.getColIndexAndNameMap().put(n, colName);
                    }
                    fileResult.setColumnCount(arr.length);
                } else if (r > headerRowIndex) {
					for (int j = 0; j < arr.length; j++) {
						row.put(fileResult.getColIndexAndNameMap().get(j), arr[j]);
					}
					// The row number passed is one more than the number of records counted so far.
					List<Map<String, Object>> rowValue = filterRow(rowCount + 1, row, iRuntimeFilter,
							runtimeEntity, rc);
					if (CollectionUtils.isNotEmpty(rowValue)) {
						rowCount += rowValue.size();
					}
				}
				r++;
				row.clear();
			}
		} catch (UnsupportedEncodingException e) {
			throw new FileSourceFileParseException(e);
        } catch (IOException e) {
            throw new FileSourceFileParseException(e);
        } finally {
            ThreadCache.removeIndex();
            ThreadCache.removeRow();
            ThreadCache.removeRowWithCalculate();
			CloseUtil.close(streamReader, inputStream, ext);
        }
        return rowCount;
    }

    /**
     * Returns true if there is a pushdownable or non-pushdownable filter, if the original entity
     * defines column-to-row properties, or if the extract context does. Any of these means rows
     * must be parsed one by one to count records.
     */
    private boolean hasFilterOrColumnToRow(RuntimeEntity runtimeEntity) {
        // 合并列转行
        boolean isUnionColumnToRow = false;
        EntityExtractContext entityExtractContext = runtimeEntity.getEntityExtractContext();
        if (entityExtractContext != null && CollectionUtils.isNotEmpty(entityExtractContext.getColumnToRowProperties())) {
            isUnionColumnToRow = true;
        }
        // 判断过滤条件、列转行、合并列转行
        return runtimeEntity.getUnPushdownableFilter() != null ||
                runtimeEntity.getPushdownableFilter() != null ||
                CollectionUtils.isNotEmpty(runtimeEntity.getOrinalEntity().getColumnToRowProperties()) ||
                isUnionColumnToRow;
    }

    /**
     * Looks in the persistent data-modeling directory first and falls back to the upload temp
     * directory when the file is not there. A missing file is reported as not-found and any other
     * I/O failure as an access error. The caller owns the returned stream and must close it.
     */
    private InputStream getLocalFileInputStream(String filePathName) throws AbstractFileSourceException {
		IFileVisitor file = FileFactory.newFileVisitor(PersistentFileType.DATAMODELING_DS, filePathName);
		// 持久化目录中不存在时，改为读取上传的临时文件
		if(!file.exists()){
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
     * 获取标题行
     */
    private int getTitleLine(RuntimeEntity runtimeEntity) {
        // A null runtime entity, a non-file entity, or a title line of 0 or less all fall back to
        // 1, so callers can always subtract 1 to get a non-negative row index.
        if (runtimeEntity != null && runtimeEntity.getOrinalEntity() instanceof FileEntity) {
            FileEntity orinalEntity = (FileEntity) runtimeEntity.getOrinalEntity();
            int tl = orinalEntity.getTitleLine();
            if (tl > 0) {
                return tl;
            }
        }
        return 1;
    }

}
