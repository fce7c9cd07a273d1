/*
 * Serves spreadsheet files as a data source: it lists a workbook's sheets as tree nodes, builds
 * column metadata for one sheet, and previews, counts or extracts that sheet's rows. Each entry
 * point picks Excel07Model when the lower-cased file name holds ".xlsx" past position 0, and
 * Excel03Model otherwise, and gives it the sheet part of a "file/sheet" name, which is the text
 * after the first slash. The row-reading paths first ask initRuntimeFilter for a prediction and
 * return early when the filter can never match. Otherwise they pack the filter, entity and title
 * line into RunningTimeParams for the model. Per-thread ThreadCache slots are filled before a
 * model runs and cleared in finally blocks, so they are emptied even when reading fails.
 */
package com.dornemex.abi.data.domain.source.file.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
import com.dornemex.abi.data.domain.source.file.FileResult;
import com.dornemex.abi.data.domain.source.file.model.AbstractFileModel;
import com.dornemex.abi.data.domain.source.file.model.Excel03Model;
import com.dornemex.abi.data.domain.source.file.model.Excel07Model;
import com.dornemex.abi.data.domain.source.file.model.ResultContent;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.file.FileSourceSheetNotFoundException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.designtime.FileEntity;
import com.dornemex.abi.data.model.designtime.source.ExcelSource;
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
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance, reached only through newInstance because the constructor is private.
 */
public class ExcelSourceDomain extends AbstractFileSourceDomain{

	/**
	 * Volatile so that a thread reading a non-null value in the unlocked check also sees the fully
	 * built object.
	 */
	private static volatile AbstractFileSourceDomain thiz = null;
	
	/**
	 * Compared against the lower-cased file name, so ".XLSX" and ".Xlsx" match as well.
	 */
	private String XLSX = ".xlsx";
	
	private ExcelSourceDomain() {}

	public static AbstractFileSourceDomain newInstance() {
		if (thiz == null) {
			synchronized (ExcelSourceDomain.class) {
				// The second check inside the lock stops two threads that both saw null from each
				// creating an instance.
				if (thiz == null)
					thiz = new ExcelSourceDomain();
			}
		}
		return thiz;
	}
	
	/**
	 * 增加所有的叶子节点
	 *
	 * @param source 数据源
	 * @param root   树的根节点
	 * @throws AbstractSourceException 抽象的数据源异常
	 */
	private void addLeafNodesToRoot(AbstractSource source, FolderNode root) throws AbstractSourceException {
		// The cast fails with ClassCastException for any source that is not an ExcelSource.
		ExcelSource fileSource = (ExcelSource) source;
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
		List<String> sheets = new ArrayList<String>();
		// Example: "report.XLSX" lower-cases to "report.xlsx", where ".xlsx" sits at index 6, so
		// Excel07Model is chosen.
		if(fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
			// The one-argument constructor is used here only to read the sheet names.
			sheets = (new Excel07Model(fileUrl)).getTableNames();
		} else {
			sheets = (new Excel03Model(fileUrl)).getTableNames();
		}
		int sheetCount = sheets.size();
		for(int i=0; i<sheetCount; i++) {
			String name = sheets.get(i);
			LeafNode leafNode = new LeafNode();
			// The "simpleFileName/sheet" form is what the other methods later cut at the first
			// slash to recover the sheet, e.g. "sales/Q1" gives "Q1".
			leafNode.setName(fileSource.getSimpleFileName() + "/" + name);
			leafNode.setDisplayName(name);
			leafNode.setCommentInfo(name);
			leafNode.setType("excel");
			root.addChild(leafNode);
		}
	}

	@Override
	public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source) throws AbstractSourceException {
		ExcelSource excelSource = (ExcelSource) source;
		FolderNode root = new FolderNode();
		// The root carries the simple file name, and its children are one leaf per sheet, in the
		// order getTableNames returns them.
		root.setName(excelSource.getSimpleFileName());
		root.setDisplayName(excelSource.getSimpleFileName());
		this.addLeafNodesToRoot(excelSource, root);
		return root;
	}

	@Override
	public PreviewDataModel doGetPreviewData(UserContext userContext, RuntimeEntity runtimeEntity, int topN) throws AbstractSourceException {
		ExcelSource fileSource = (ExcelSource)runtimeEntity.getSource();
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
		// A filter that can never be true yields an empty preview without opening the file.
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            return new PreviewDataModel(new ArrayList<>());
        }
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();

		// Each read starts this thread's column index at 0 with an empty row map.
		Integer colIndex = new Integer(0);
		ThreadCache.setIndex(colIndex);
		ThreadCache.setRow(new HashMap<>());
		
		RunningTimeParams params = new RunningTimeParams();
		params.setFileSourceDomain(this);
		params.setRuntimeFilter(iRuntimeFilter);
		params.setRuntimeEntity(runtimeEntity);
		params.setSource(fileSource);
		params.setTopN(topN);
		params.setPreview(true);
		
		// The title line is copied only from a FileEntity original with a title line above 0;
		// otherwise params keep their default.
		setTitleLineFromEntity(runtimeEntity, params);
		
		ResultContent rc = null;
		AbstractFileModel model = null;

		try {
	        // Only a name with ".xlsx", in any letter case, after position 0 goes to Excel07Model.
	        // Everything else, including a bare ".xlsx", goes to Excel03Model.
	        if(fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
				// Example: an associate name of "sales/Q1" opens sheet "Q1".
				model = new Excel07Model(fileUrl, runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/") + 1));
			} else {
				model = new Excel03Model(fileUrl, runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/") + 1));
			}

            model.setFileSourceDomain(this);
			// Preview passes no progress processor.
			rc = model.topNRow(params, null);
		} catch (AbstractDataSourceException e) {
			LogUtil.error(e.getMessage(), e);
			return new PreviewDataModel(new ArrayList<>(), e.getMessage());
		} finally {
			// Also runs on the early return in the catch block, so the caches are cleared on that
			// path too.
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
		}
		// Messages are joined with CRLF and no trailing separator, e.g. ["a", "b"] gives "a\r\nb".
		StringBuilder msg = new StringBuilder();
        if (null != rc) {
        	List<String> messages = rc.getMessages();
            if (messages.size() > 0) {
                for (int index = 0; index < messages.size(); index++) {
                    msg.append(messages.get(index));
                    if (index < messages.size() - 1) {
                        msg.append("\r\n");
                    }
                }
            }
            return new PreviewDataModel(rc.getPreviewResult(), msg.toString());
        }
        
        // A null result gives a preview with null rows and an empty message.
        return new PreviewDataModel(null, msg.toString());
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String sheetName)throws AbstractSourceException {
		ExcelSource fileSource = (ExcelSource)source;
		Table<Field> table = getTable(sheetName, null, fileSource, userContext);
		Entity entity = Entity.fromTable(table);
		// Example: simple file name "sales" and sheet name "sales/Q1" give the alias "sales_Q1".
		entity.setAlias(fileSource.getSimpleFileName() + "_" + sheetName.substring(sheetName.indexOf("/") + 1));
		return DesigntimeDataObject.createSingleDataObject(entity);
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, AbstractSource source, String sheetName,
                                                        AbstractEntity abstractEntity) throws AbstractSourceException {
		ExcelSource fileSource = (ExcelSource)source;
		int titleLine = 0;

		// Only a FileEntity supplies a title line; any other entity, or a value of 0 or below,
		// falls back to the model's own header detection.
		if (abstractEntity instanceof FileEntity) {
			titleLine = ((FileEntity) abstractEntity).getTitleLine();
		}

		Table<Field> table;

		if (titleLine > 0) {
			table = getTable(sheetName, fileSource, userContext, titleLine);
		} else {
			table = getTable(sheetName, null, fileSource, userContext);
		}

		Entity entity = Entity.fromTable(table);
		entity.setAlias(fileSource.getSimpleFileName() + "_" + sheetName.substring(sheetName.indexOf("/") + 1));

		return DesigntimeDataObject.createSingleDataObject(entity);
	}

	@Override
	public String doExtractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity, ProgressProcessor progressProcessor)
			throws AbstractSourceException, DataSourcePersistenceException {
		ExcelSource fileSource = (ExcelSource)runtimeEntity.getSource();
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
		Integer colIndex = new Integer(0);
		ThreadCache.setIndex(colIndex);
		ThreadCache.setRow(new HashMap<>());
		// Extraction also resets the calculated-row map, which the preview path does not set.
		ThreadCache.setRowWithCalculate(new HashMap<String,Object>());
		TraceSpan traceSpan = null ;
        try {
        	// The span label wraps the entity alias in localized text.
        	traceSpan = TracerUtil.create(Messages.getMLS("excelDataTable", "Excel数据表[", Messages.ProjectName.ABI_DATA) + runtimeEntity.getAlias() + Messages.getMLS("getData", "]取数", Messages.ProjectName.ABI_DATA));
	        traceSpan.addClassMethodAttribute(this.getClass().getName()+".extractData");
	        traceSpan.addAttribute(Messages.getMLS("tableName", "数据表名", Messages.ProjectName.ABI_DATA), runtimeEntity.getName());
	        traceSpan.addAttribute(Messages.getMLS("tableAlias", "数据表别名", Messages.ProjectName.ABI_DATA), runtimeEntity.getAlias());
	        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
	        if (prediction.isAlwaysFalse()) {
	            // This return is inside the try block, so the finally block still clears the
	            // caches and closes the span.
	            return null;
	        }

	        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();

	        RunningTimeParams params = new RunningTimeParams();
	        params.setFileSourceDomain(this);
	        params.setRuntimeFilter(iRuntimeFilter);
	        params.setRuntimeEntity(runtimeEntity);
	        params.setDataSourceWriter(dataSourceWriter);
	        params.setSource(fileSource);
	        params.setPreview(false);
	        params.setTopN(-2);
	        // Extraction also forwards the source runtime entity and the writer the model stores
	        // rows through.
	        params.setSourceRuntimeEntity(runtimeEntity.getSourceRuntimeEntity());

			setTitleLineFromEntity(runtimeEntity, params);

	        ResultContent rc = null;
	        AbstractFileModel model = null;
	        if(fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
	        	model = new Excel07Model(fileUrl, runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/") + 1));
	        } else {
	        	model = new Excel03Model(fileUrl, runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/") + 1));
	        }
	        model.setFileSourceDomain(this);
	        // The progress processor is handed to the model so it can report while rows are read.
	        rc = model.topNRow(params, progressProcessor);
			StringBuilder msg = new StringBuilder();
			if (null != rc) {
				List<String> messages = rc.getMessages();
				if (messages.size() > 0) {
					for (int index = 0; index < messages.size(); index++) {
						msg.append(messages.get(index));
						if (index < messages.size() - 1) {
							msg.append("\r\n");
						}
					}
				}
			}
			// Returns null when there are no messages or only whitespace, otherwise the joined
			// messages.
			return StringUtils.isBlank(msg.toString()) ? null : msg.toString();
        }finally {
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
            // The span is closed after the caches are cleared, on every exit from the try block.
            TracerUtil.close(traceSpan);
        }
	}

	private Table<Field> getTable(String sheetName, RuntimeEntity runtimeEntity, ExcelSource fileSource, UserContext userContext) throws AbstractSourceException {
		return getTable(sheetName,fileSource,userContext,0);
	}

	private Table<Field> getTable(String sheetName, ExcelSource fileSource, UserContext userContext, int titleLine) throws AbstractSourceException {
		// Fails with FileSourceSheetNotFoundException before any model is built if the sheet is
		// not in the workbook.
		checkTableExist(fileSource, sheetName.substring(sheetName.indexOf("/") + 1));
		Table<Field> table = null;
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
		String sourceName = fileSource.getName();
		
		FileResult result = new FileResult();
		Integer colIndex = new Integer(0);
		ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<String,Object>());
		
		try {
			AbstractFileModel model = null;
			if(fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
				// This constructor also receives the source's define-type row count.
				model = new Excel07Model(fileUrl, sheetName.substring(sheetName.indexOf("/") + 1), fileSource.getDefineTypeRowCount());
			} else {
				model = new Excel03Model(fileUrl, sheetName.substring(sheetName.indexOf("/") + 1), fileSource.getDefineTypeRowCount());
			}

            model.setFileSourceDomain(this);
			if(null != result) {
				table = new Table<Field>();
				table.setName(sheetName);
				table.setSource(sourceName);
	            // A positive title line selects that row as the header; otherwise the model's
	            // default header map is used.
	            Map<Integer, String> colIndexNameMap = titleLine > 0 ? model.getColIndexNameMap(titleLine) : model.getColIndexNameMap();
	            // One Field is added per entry, in the map's iteration order, keyed by column
	            // index.
	            for (Map.Entry<Integer, String> c : colIndexNameMap.entrySet()) {
	                Field field = new Field();
	                String columnName = c.getValue();
	                field.setName(columnName);
	                // The column's class name comes from the model for that index, and the data
	                // type is parsed from that name.
	                String className = model.getColType(c.getKey());
	                field.setClassName(className);
	                field.setDataType(DataTypeUtil.parseDataType(className));
	                table.addField(field);
	            }
			}
		}finally {
			ThreadCache.removeIndex();
	        ThreadCache.removeRow();
	        ThreadCache.removeRowWithCalculate();
		}
		
		return table;
	}

	@Override
	public long doGetDataCount(UserContext userContext, RuntimeEntity runtimeEntity) throws AbstractSourceException {
		ExcelSource fileSource = (ExcelSource)runtimeEntity.getSource();
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
        // A filter that can never be true counts as 0 rows without opening the file.
        RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
        if (prediction.isAlwaysFalse()) {
            return 0;
        }
        IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
		Integer colIndex = new Integer(0);
		ThreadCache.setIndex(colIndex);
        ThreadCache.setRow(new HashMap<>());
        ThreadCache.setRowWithCalculate(new HashMap<String,Object>());
		
        // Counting sets neither topN nor preview, so those keep their RunningTimeParams defaults.
        RunningTimeParams params = new RunningTimeParams();
        params.setFileSourceDomain(this);
        params.setRuntimeFilter(iRuntimeFilter);
        params.setRuntimeEntity(runtimeEntity);
        params.setSource(fileSource);
		
        setTitleLineFromEntity(runtimeEntity, params);
        
        int count = 0;
        AbstractFileModel model = null;
        try {
        	if(fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
				model = new Excel07Model(fileUrl, runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/") + 1));
			} else {
				model = new Excel03Model(fileUrl, runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/") + 1));
			}
            model.setFileSourceDomain(this);
        	// The model counts using params, which carry the pushdown filter and any title line.
        	count = model.getTotalRowCount(params);
        } finally {
			ThreadCache.removeIndex();
	        ThreadCache.removeRow();
	        ThreadCache.removeRowWithCalculate();
        }
		return count;
	}
	
	/**
	 * Opens the workbook again just to list its sheets each time it is called.
	 */
	private void checkTableExist(ExcelSource fileSource, String sheetName) throws AbstractSourceException {
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
		List<String> sheets = new ArrayList<String>();
		if(fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
			sheets = (new Excel07Model(fileUrl)).getTableNames();
		} else {
			sheets = (new Excel03Model(fileUrl)).getTableNames();
		}
		// List.contains needs an exact, case-sensitive match on the sheet name.
		if(!sheets.contains(sheetName)) {
			throw new FileSourceSheetNotFoundException();
		}
	}

	private void setTitleLineFromEntity(RuntimeEntity runtimeEntity, RunningTimeParams params) {
		// Only a FileEntity original can supply a title line; any other type leaves params
		// untouched.
		if (runtimeEntity.getOrinalEntity() instanceof FileEntity){
			int titleLine = ((FileEntity) runtimeEntity.getOrinalEntity()).getTitleLine();
			if (titleLine > 0) {
				params.setTitleLine(titleLine);
			}
		}
	}

}
