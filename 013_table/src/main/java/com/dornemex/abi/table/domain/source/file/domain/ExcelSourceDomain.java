/*
 * Serves an Excel workbook as a data source: it lists the workbook's sheets as a node tree, builds
 * a field schema for one sheet, and reads a sheet's rows to preview them, count them or extract
 * them to a writer. The sheet-reading methods pick a 2007 or 2003 model from the file name. They
 * seed ThreadCache thread-locals (a column index and fresh row maps) before the model reads, then
 * clear those and the ExcelDataUtil cache in a finally block. Sheets are addressed as "file/sheet"
 * names, and the sheet is the text after the first "/". Preview, count and extract evaluate the
 * runtime filter first and return at once when it can never match.
 */
package com.dornemex.abi.table.domain.source.file.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.trace.TraceSpan;
import com.dornemex.abi.common.trace.TracerUtil;
import com.dornemex.abi.data.domain.source.db.util.DataTypeUtil;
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
import com.dornemex.abi.data.domain.source.file.FileResult;
import com.dornemex.abi.table.domain.source.file.model.AbstractFileModel;
import com.dornemex.abi.table.domain.source.file.model.Excel03Model;
import com.dornemex.abi.table.domain.source.file.model.Excel07Model;
import com.dornemex.abi.table.domain.source.file.model.ResultContent;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.table.util.ExcelDataUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Excel-backed file source, shared as one instance. Each call builds its own model and parameters,
 * so the instance holds no per-call state. A file name with ".xlsx" (any letter case) after its first character gets
 * Excel07Model; any other name gets Excel03Model.
 */
public class ExcelSourceDomain extends AbstractFileSourceDomain{
	/**
	 * Declared volatile so that the double-checked locking in newInstance publishes a fully
	 * constructed instance to other threads.
	 */
	private static volatile AbstractFileSourceDomain thiz;
	/**
	 * Must stay lowercase, because each check lowercases the file name before searching for this
	 * suffix.
	 */
	private String XLSX= ".xlsx";
	/**
	 * 禁止构造
	 */
	private ExcelSourceDomain(){}
	/**
	 * 单例模式
	 * @return 本类实例对象
	 */
	public static AbstractFileSourceDomain newInstance(){
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both passed the first check from each creating an instance.
		if(thiz == null){
			synchronized(ExcelSourceDomain.class){
				if(thiz == null){
					thiz = new ExcelSourceDomain();
				}
			}
		}
		return thiz;
	}
	/**
	 * Opens the workbook with only its URL, asks the model for its sheet names, and adds one leaf
	 * per sheet. For a simple file name "sales" and a sheet "Q1", the leaf name is "sales/Q1",
	 * which is the form the other methods split on the first "/".
	 */
	private void addLeafNodesToRoot(final AbstractSource source, FolderNode root)throws AbstractSourceException{
		ExcelSource fileSource = ((ExcelSource)source);
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
		List<String> sheets = new ArrayList<String>();
		// This is lastIndexOf, not endsWith, so ".xlsx" in any letter case anywhere after position 0 picks the 2007
		// model. A name that starts with ".xlsx" (index 0) falls through to Excel03Model.
		if (fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
			sheets = new Excel07Model(fileUrl).getTableNames();
		}else {
			sheets = new Excel03Model(fileUrl).getTableNames();
		}
		// A workbook whose model reports no sheets leaves the root with no children.
		int sheetCount = sheets.size();
		for (int i = 0; i < sheetCount; i++) {
			String name = sheets.get(i);
			LeafNode leafNode = new LeafNode();
			leafNode.setName(fileSource.getSimpleFileName() + "/" + name);
			leafNode.setDisplayName(name);
			leafNode.setCommentInfo(name);
			leafNode.setType("excel");
			root.addChild(leafNode);
		}
	}

	@Override
	public AbstractNode getUsableEntities(UserContext userContext,final AbstractSource source)
			throws AbstractSourceException {
		// The cast assumes the caller passes an ExcelSource; any other source type fails here with
		// a ClassCastException.
		ExcelSource excelSource = ((ExcelSource)source);
		//构造实体树
		FolderNode root = new FolderNode();
		//名称取得是路径最后的文件名称
		root.setName(excelSource.getSimpleFileName());
		root.setDisplayName(excelSource.getSimpleFileName());
		//向根节点下添加子节点
		addLeafNodesToRoot(excelSource, root);
		return root;
	}

	@Override
	public PreviewDataModel doGetPreviewData(UserContext userContext, RuntimeEntity runtimeEntity,
			int topN) throws AbstractSourceException{
		//--------------------------------------------------------------------------초기화
		ExcelSource fileSource = ((ExcelSource)runtimeEntity.getSource());
		//파일명
		String fileName = fileSource.getFileName();
		//파일URL
		String fileUrl = fileSource.getFileUrl();
		// The filter is evaluated before any thread-local is set, so the always-false return
		// leaves no ThreadCache state behind.
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		if (prediction.isAlwaysFalse()) {
			return new PreviewDataModel(new ArrayList<>());
		}
		IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
		Integer colIndex = 0;
		// Only the index and row maps are seeded here. The finally block below removes them so
		// that a pooled thread does not carry a previous row into its next call.
		ThreadCache.setIndex(colIndex);
		ThreadCache.setRow(new HashMap<>());
		RunningTimeParams params = new RunningTimeParams();
		params.setFileSourceDomain(this);
		params.setRuntimeFilter(iRuntimeFilter);
		params.setRuntimeEntity(runtimeEntity);
		params.setSource(fileSource);
		params.setTopN(topN);
		// Preview mode with the caller's topN bounds how many rows the model returns in rc.
		params.setPreview(true);
		//动态取得第几行为title行
		setTitleLineFromEntity(runtimeEntity, params);
		ResultContent rc = null;
		//--------------------------------------------------------------------------TopN
		AbstractFileModel model = null;
		try{
			if (fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
				// Strips the file part of the associate name, so "sales/Q1" gives "Q1". A name
				// with no "/" makes indexOf return -1, and substring(0) keeps the whole name.
				model = new Excel07Model(fileUrl,runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			}else{
				model = new Excel03Model(fileUrl,runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			}
			model.setFileSourceDomain(this);
			
			//前topN行数据
			rc = model.topNRow(params,null);
		}catch(AbstractDataSourceException e){
			LogUtil.error(e.getMessage(),e);
			return new PreviewDataModel(new ArrayList<>(),e.getMessage());
		}finally{ 
			//清理THREAD LOCAL
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ExcelDataUtil.clearThreadLocalCache();
		}
		//--------------------------------------------------------------------------메시지표시
		StringBuilder msg = new StringBuilder();
		// Joins the model's messages with CRLF between them and none after the last, so ["a","b"]
		// becomes "a\r\nb". When rc is null, the preview has null data and an empty message.
		if(null != rc){
			List<String> messages = rc.getMessages();
            if (messages.size() > 0) {
                for (int index = 0 ; index < messages.size() ; index++) {
                    msg.append(messages.get(index));
                    if (index < messages.size() - 1) {
                        msg.append("\r\n");
                    }
                }
            }
			return new PreviewDataModel(rc.getPreviewResult(), msg.toString());
		}else{
			return new PreviewDataModel(null, msg.toString());
		}
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, final AbstractSource source,String sheetName)
			throws AbstractSourceException {
		ExcelSource fileSource = ((ExcelSource)source);
		Table<Field> table = getTable(sheetName,null, fileSource, userContext);
		Entity entity = Entity.fromTable(table);
		//别名定义，xxxx_原始表名(无含有/)
		entity.setAlias(fileSource.getSimpleFileName() + "_" + sheetName.substring(sheetName.indexOf("/")+1));
		return DesigntimeDataObject.createSingleDataObject(entity);
	}

	@Override
	public DesigntimeDataObject getDesigntimeDataObject(UserContext userContext, final AbstractSource source,String sheetName,AbstractEntity abstractEntity)
			throws AbstractSourceException {
		ExcelSource fileSource = ((ExcelSource)source);
		int titleLine = 0;
		// Only a FileEntity carries a title line. Any other entity, or a null one, keeps 0 and
		// takes the default header path.
		if (abstractEntity instanceof FileEntity) {
			titleLine = ((FileEntity) abstractEntity).getTitleLine();
		}
		Table<Field> table;
		// A title line of 0 or below uses the model's default header handling, which is the same
		// path as the three-argument overload.
		if (titleLine > 0) {
			table = getTable(sheetName,fileSource, userContext, titleLine);	
		}else {
			table = getTable(sheetName,null, fileSource, userContext);
		}
		Entity entity = Entity.fromTable(table);
		//别名定义，xxxx_原始表名(无含有/)
		entity.setAlias(fileSource.getSimpleFileName() + "_" + sheetName.substring(sheetName.indexOf("/")+1));
		return DesigntimeDataObject.createSingleDataObject(entity);
	}

	@Override
	public String doExtractData(UserContext userContext, IDataSourceWriter dataSourceWriter, RuntimeEntity runtimeEntity,
			ProgressProcessor progressProcessor) throws AbstractSourceException, DataSourcePersistenceException {
		ExcelSource fileSource = ((ExcelSource)runtimeEntity.getSource());
		//파일명
		String fileName = fileSource.getFileName();
		//파일URL
		String fileUrl = fileSource.getFileUrl();
		// Extraction also seeds the calculate-row map, which preview does not. All three are
		// removed in the finally block.
		Integer colIndex = 0;
		ThreadCache.setIndex(colIndex);
		//存放当前行中每列的内容的Map，Key：列 Value ：列内容
		ThreadCache.setRow(new HashMap<>());
		ThreadCache.setRowWithCalculate(new HashMap<>());
		TraceSpan traceSpan = null;
		// The try starts before the span is created, so the finally block closes the span and
		// clears the thread-locals on every exit, including the always-false return.
		try {
			//开始时间节点
			traceSpan = TracerUtil.create(
			//trace logical name
					Messages.getMLS("excelDataTable","Excel数据表[", Messages.ProjectName.ABI_DATA_TABLE) + runtimeEntity.getAlias() + Messages.getMLS("getData","]取数", Messages.ProjectName.ABI_DATA_TABLE));
			traceSpan.addClassMethodAttribute(this.getClass().getName() + ".extractData");
			//数据原始表名
			traceSpan.addAttribute(Messages.getMLS("tableName","数据表名", Messages.ProjectName.ABI_DATA_TABLE), runtimeEntity.getName());
			//数据表别名
			traceSpan.addAttribute(Messages.getMLS("tableAlias","数据表别名", Messages.ProjectName.ABI_DATA_TABLE), runtimeEntity.getAlias());
			//运行时过滤器
			RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
			if (prediction.isAlwaysFalse()) {
				// Returns null, the same result as an extraction that produced no messages.
				return null;
			}
			IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
			//设置参数
			RunningTimeParams params = new RunningTimeParams();
			params.setFileSourceDomain(this);
			params.setRuntimeFilter(iRuntimeFilter);
			params.setRuntimeEntity(runtimeEntity);
			params.setDataSourceWriter(dataSourceWriter);
			params.setSource(fileSource);
			params.setPreview(false);
			params.setTopN(-2);
			// Only extraction passes the writer and the source runtime entity, so the rows reach
			// the writer through params rather than through rc.
			params.setSourceRuntimeEntity(runtimeEntity.getSourceRuntimeEntity());
			//动态取得第几行为title行默认0是第一行,1是第二行
			setTitleLineFromEntity(runtimeEntity, params);
			ResultContent rc = null;
			
			//获取对应的Excel处理模型
			AbstractFileModel model = null;
			if (fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
				model = new Excel07Model(fileUrl,runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			}else{
				model = new Excel03Model(fileUrl,runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			}
			model.setFileSourceDomain(this);
			
			//数据
			rc = model.topNRow(params,progressProcessor);
			
			//[取得返回信息]
			StringBuilder msg = new StringBuilder();
			if(null != rc){
				List<String> messages = rc.getMessages();
	            if (messages.size() > 0) {
	                for (int index = 0 ; index < messages.size() ; index++) {
	                    msg.append(messages.get(index));
	                    if (index < messages.size() - 1) {
	                        msg.append("\r\n");
	                    }
	                }
	            }
			}
			// A blank joined message is reported as null, not as an empty string.
			return StringUtils.isBlank(msg.toString()) ? null : msg.toString();
		}finally {
			//清理THREAD LOCAL
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			ExcelDataUtil.clearThreadLocalCache();
			TracerUtil.close(traceSpan);
		}
	}


	private Table<Field> getTable(String sheetName, RuntimeEntity runtimeEntity, ExcelSource fileSource, UserContext userContext) throws AbstractSourceException{
		return getTable(sheetName,fileSource, userContext, 0);
	}
	/**
	 * 获取具体表的结构，获取前检查该表是否存在
	 * @param sheetName 表名(文件名/sheet名)
	 * @param fileSource 资源库
	 * @param userContext 用户上下文
	 * @param titleLine title行
	 * @return 表结构
	 * @throws AbstractSourceException
	 */
	private Table<Field> getTable(String sheetName, ExcelSource fileSource, UserContext userContext, int titleLine) throws AbstractSourceException {
		//获取表前检查表是否存在
		checkTableExist(fileSource,sheetName.substring(sheetName.indexOf("/")+1));
		Table<Field> table = null;
		//파일명
		String fileName = fileSource.getFileName();
		//파일URL
		String fileUrl = fileSource.getFileUrl();
		String sourceName = fileSource.getName();
		FileResult result = new FileResult();
		Integer colIndex = 0;
		ThreadCache.setIndex(colIndex);
		//存放当前行中每列的内容的Map，Key：列 Value ：列内容
		ThreadCache.setRow(new HashMap<>());
		ThreadCache.setRowWithCalculate(new HashMap<>());
		AbstractFileModel model = null;
		try {
			//获取对应的Excel处理模型
			if (fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
				// Only schema building passes the source's getDefineTypeRowCount to the model.
				model = new Excel07Model(fileUrl,sheetName.substring(sheetName.indexOf("/")+1),fileSource.getDefineTypeRowCount());
			}else {
				model = new Excel03Model(fileUrl,sheetName.substring(sheetName.indexOf("/")+1),fileSource.getDefineTypeRowCount());
			}
			model.setFileSourceDomain(this);
			
			if(null != result){
				table = new Table<Field>();
				table.setName(sheetName);
				table.setSource(sourceName);
				Map<Integer, String> colMap;
				// The same titleLine test picks both the header map and the column-type lookup, so
				// names and types come from the same header choice.
				if (titleLine > 0) {
					colMap = model.getColIndexNameMap(titleLine);
				}else {
					colMap = model.getColIndexNameMap();
				}
				for (Map.Entry<Integer, String> c : colMap.entrySet()) {
					Field field = new Field();
					String columnName = c.getValue();
					field.setName(columnName);
					String className;
					if (titleLine > 0) {
						// The model reports each column's type as a class name, and DataTypeUtil
						// turns that class name into the field's data type.
						className = model.getColType(c.getKey(),titleLine);
					}else {
						className = model.getColType(c.getKey());
					}
					field.setClassName(className);
					field.setDataType(DataTypeUtil.parseDataType(className));
					table.addField(field);
				}
			}
		} finally {
			//清理THREAD LOCAL
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			ExcelDataUtil.clearThreadLocalCache();
		}
		return table;
	}
	
	

	@Override
	public long doGetDataCount(UserContext userContext, RuntimeEntity runtimeEntity)
			throws AbstractSourceException {
		ExcelSource fileSource = ((ExcelSource)runtimeEntity.getSource());
		//파일명
		String fileName = fileSource.getFileName();
		//파일URL
		String fileUrl = fileSource.getFileUrl();
		RuntimeFilterUtil.Prediction prediction = initRuntimeFilter(runtimeEntity);
		if (prediction.isAlwaysFalse()) {
			// When the filter can never match, the count is 0 and the workbook is never opened.
			return 0;
		}
		IRuntimeFilter iRuntimeFilter = runtimeEntity.getPushdownableFilter();
		Integer colIndex = 0;
		ThreadCache.setIndex(colIndex);
		//存放当前行中每列的内容的Map，Key：列 Value ：列内容
		ThreadCache.setRow(new HashMap<>());
		ThreadCache.setRowWithCalculate(new HashMap<>());
		RunningTimeParams params = new RunningTimeParams();
		params.setFileSourceDomain(this);
		params.setRuntimeFilter(iRuntimeFilter);
		params.setRuntimeEntity(runtimeEntity);
		params.setSource(fileSource);
		//动态取得第几行为title行默认0是第一行,1是第二行
		setTitleLineFromEntity(runtimeEntity, params);
		int count = 0;
		//--------------------------------------------------------------------------전체데이터대수취득
		AbstractFileModel model = null;
		try {
			//获取对应的Excel处理模型
			if (fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
				model = new Excel07Model(fileUrl,runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			}else {
				model = new Excel03Model(fileUrl,runtimeEntity.getAssociateName().substring(runtimeEntity.getAssociateName().indexOf("/")+1));
			}
			model.setFileSourceDomain(this);
			// The model counts rows using params that carry the pushdownable filter and the title
			// line. The int result is widened to long on return.
			count = model.getTotalRowCount(params);
		}finally {
			//清理THREAD LOCAL
			ThreadCache.removeIndex();
			ThreadCache.removeRow();
			ThreadCache.removeRowWithCalculate();
			ExcelDataUtil.clearThreadLocalCache();
		}
		return count;
	}
	/**
	 * 获取表前检查获取的表是否存在
	 * @param fileSource 资源库
	 * @param sheetName 表名
	 * @throws AbstractSourceException 表不存在时
	 */
	private void checkTableExist(ExcelSource fileSource, String sheetName) throws AbstractSourceException{
		String fileName = fileSource.getFileName();
		String fileUrl = fileSource.getFileUrl();
		List<String> sheets = new ArrayList<String>();
		// Sheet names are listed with the same suffix rule as the other methods.
		if (fileName.toLowerCase().lastIndexOf(XLSX) > 0) {
			sheets = new Excel07Model(fileUrl).getTableNames();
		}else {
			sheets = new Excel03Model(fileUrl).getTableNames();
		}
		// The match is an exact, case-sensitive list lookup, so "q1" does not find a sheet named
		// "Q1".
		if (!sheets.contains(sheetName)) {
			throw new FileSourceSheetNotFoundException();
		}
	}
	/**
	 * 动态取得第几行为title行默认0是第一行,1是第二行
	 * @param runtimeEntity 运行时Entity
	 * @param params 运行时参数
	 */
	private void setTitleLineFromEntity(RuntimeEntity runtimeEntity, RunningTimeParams params){
		//动态取得第几行为title行默认0是第一行
		if (runtimeEntity.getOrinalEntity() instanceof FileEntity) {
			// A title line of 0 or below is ignored, leaving whatever default params already
			// holds.
			int titleLine = ((FileEntity)runtimeEntity.getOrinalEntity()).getTitleLine();
			if (titleLine > 0) {
				params.setTitleLine(titleLine);
			}
		}
	}
}
