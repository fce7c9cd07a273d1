/*
 * Serves the detail rows behind a selected chart or table cell. It works out which source rows
 * belong to the cell and reads them back, either from a cached sub data source when a cache key
 * exists or by rerunning a direct engine with pagination. It formats those rows for display or
 * writes them to an Excel file. The row-number methods return a DataRowInfo and a possibly null
 * cache key, and the data, value and export methods take both back, so the row-number step runs
 * first. Square and longer models follow parallel paths, and calculated fields are evaluated per
 * row through FormulaExecuteContext.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.format.NumberFormater;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.grammar.AbstractExecuteContext;
import com.dornemex.abi.common.grammar.IExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.i18n.util.QingDateFormatTool;
import com.dornemex.abi.common.i18n.util.SimpleDateFormatTool;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.linkage.ILinkageStrategy;
import com.dornemex.abi.core.charttype.longer.AbstractChartTypeCoupler;
import com.dornemex.abi.core.charttype.longer.ChartTypeComposerFactory;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.Aggregator.RowNum;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer.GainerPeers;
import com.dornemex.abi.core.engine.ParentChildDimensionMember;
import com.dornemex.abi.core.engine.func.AbstractAggregationFunction;
import com.dornemex.abi.core.engine.func.Param;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerFactory;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForDataDetail;
import com.dornemex.abi.core.engine.runner.longer.MdEngineRunnerForDataDetail;
import com.dornemex.abi.core.engine.runner.longer.direct.DirectEngineRunnerForDataDetail;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.exception.InvalidMetaFieldException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.flattening.common.ExecutableValueCoder;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.DataDetailPagination;
import com.dornemex.abi.core.model.analysis.common.ExecutableValue;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.analysis.square.AbstractChart.AbstractFieldVisitor;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Meta;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.core.model.meta.MetaTable;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.model.filter.IPushdownFilter;
import com.dornemex.abi.datasource.spec.IDataIterator;
import com.dornemex.abi.datasource.spec.IDataSourceExtend;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;
import com.dornemex.abi.datasource.spec.IMetaVisitor.SepcialSourceType;
import com.dornemex.abi.domain.AdditionalFilterDomain.AdditionalFilterItem;
import com.dornemex.abi.domain.AdditionalFilterDomain.AdditionalFilters;
import com.dornemex.abi.export.common.exception.ExportIOException;
import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.export.excel.ExcelNumberFormater;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.monitor.ICorrespondent;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * 明细数据
 * 
 *
 */
public class DataDetailDomain extends AbstractDomain {
	
    /** 默认的sheet的名称 */
    private static final String DEFAULT_SHEET_NAME = "Sheet1";
    /** SXSSF内存中保留的单元格数，按列数折算为保留行数 */
    private static final int DEFAULT_KEEP_CELLS = 2000;
    /** 对象名称存储虚字段 */
    private String CUSTOM_BIZ_ENTITY_NAME_FIELD = ".custom_biz_entity_name";
    
    /**
     * Request context captured when the domain is built; checkStoppedByUser tests it for
     * interruption while Excel rows are written, so cancellation follows whichever request was
     * current at construction.
     */
    private ServerRequestInvokeContext serverRequestInvokeContext;

	public DataDetailDomain(IDataSourceCreator dataSourceCreator) {
		super(dataSourceCreator);
		// Read once here, so later cancellation checks use this context even when the export runs
		// inside a write callback.
		serverRequestInvokeContext = ServerRequestInvokeContext.get();
	}

	/**
	 * 从缓存数据源中读取指定行的明细数据
	 */
	public DataDetailSegment getDataDetailData(String dataSourceCacheKey, DataRowInfo dri, Meta meta, 
			AdditionalFilters additionalFilters) throws AnalysisException {
		// allFields receives only visible fields and fixes the column order of every output row;
		// allKeys receives every field, hidden ones included, so hidden values are still loaded
		// into each row.
		List<MetaField> allFields = new ArrayList<MetaField>();
		Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
		pickFieldsFromMeta(meta, allFields, allKeys);
		
		// May be null when there are no additional filters or every item is bound to a meta field;
		// FormulaExecuteContext treats a null map as "no parameter supplied".
		Map<String, String> params = pickParameters(additionalFilters);
		
		IDataIterator rowIt = null;
		try {
			IDataSourceVisitor dataSource = getDataSourceCreator().createCachedDataSourceVisitor(dataSourceCacheKey);
			rowIt = dataSource.iterator();
			rowIt.init(allKeys, null, null);
			FormulaExecuteContext context = new FormulaExecuteContext();
			context.setMeta(meta);
			context.setParams(params);
			context.setI18nContext(getI18nContext());
			
			// true makes numbers use their field format strings for on-screen display; the Excel
			// paths pass false so numbers stay plain strings that Double.parseDouble can read.
			FormatTool formatTool = new FormatTool(true);
			
			// The one-element array starts at 0, meaning no rows consumed yet; makeOutputRows
			// counts rows 1-based from there and selects either the continuous range or the listed
			// row numbers in dri.
			List<List<Object>> rows = makeOutputRows(context, formatTool, allFields, rowIt, new long[]{0}, dri);
			return new DataDetailSegment(rows);
		} catch (InterruptedException e) {
			throw new UserStoppedException();
		} catch(AbstractDataSourceException e) {
			throw new DataTraversalException(e);
		} finally {
			CloseUtil.close(rowIt);
		}
	}

	/**
	 * 	从元数据中收集可见字段及全部字段键
	 * @param meta
	 * @param allFields
	 * @param allKeys
	 */
	private static void pickFieldsFromMeta(Meta meta, List<MetaField> allFields, Set<DSFieldKey> allKeys) {
		for (MetaTable metaTable : meta.getTables()) {
			for (MetaField metaField : metaTable.getFields()) {
				// Hidden fields are skipped as columns, but the key below is still added for them.
				// Column order is table order, then field order within each table.
				if (!metaField.isHide()) {
					allFields.add(metaField);
				}
				allKeys.add(new DSFieldKey(metaTable.getName(), metaField.getPureName()));
			}
		}
	}

	/**
	 * Builds parameter name to value pairs from items not bound to a meta field, using each item's
	 * downgrading selected value. Returns null, not an empty map, when there is nothing to add; if
	 * two items share a parameter name, the later one wins.
	 */
	private static Map<String,String> pickParameters(AdditionalFilters additionalFilters) {
		Map<String, String> params = null;
		if (additionalFilters != null) {
			for (AdditionalFilterItem item : additionalFilters.getItems()) {
				if (item.isMetaFieldBound()) {
					continue;
				}
				
				String name = item.getParameterName();
				String value = item.getDowngradingSelectedValue();
				if (params == null) {
					params = new HashMap<String, String>();
				}
				params.put(name, value);
			}
		}
		return params;
	}
	
    /**
     * With filters, the model's filter count is marked before merging; without filters, any
     * earlier marker is cleared. Every caller pairs this with clearAdditionalFilterMergeMarker in
     * a finally block.
     */
    private void mergeAdditionalFiltersIntoSquareIfAny(SquareModel model, AdditionalFilters additionalFilters)
            throws AnalysisException {
        if (additionalFilters != null) {
            model.markFilterCountBeforeAdditionalMerge();
            AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
            afd.mergeIntoSquare(model, additionalFilters);
        } else {
        	model.clearAdditionalFilterMergeMarker();
        }
    }
	
	/**
	 * 获取明细数据指定行列的值
	 * @param dataSourceCacheKey
	 * @param rowNum
	 * @param metaFieldFullName
	 * @param bizUiId
	 * @param tag
	 * @throws InvalidMetaFieldException
	 * @throws AnalysisException
	 */
	public String getDataDetailValue(String dataSourceCacheKey, long rowNum, String metaFieldFullName, String bizUiId,String tag) throws InvalidMetaFieldException, AnalysisException {
		String member = null;
		try {
			IDataSourceVisitor dataSource = getDataSourceCreator().createCachedDataSourceVisitor(dataSourceCacheKey);
			IDataSourceVisitor dataSourceEntityVisitor = getDataSourceCreator().createDataSourceVisitor();//查询对象是用原始数据 dataSourceCacheKey 只需要id外键即可不需要扩展
			
			// getMember gives null when the row does not exist, the field is null in that row, or
			// the entity name check fails; null and empty results all raise
			// InvalidMetaFieldException.
			member = getMember(metaFieldFullName, dataSource, rowNum, bizUiId, dataSourceEntityVisitor);
			if (member == null || member.isEmpty()) {
				throw InvalidMetaFieldException.createForLinkageForeignKeyUnused();
			}
		} catch(AbstractDataSourceException e) {
			throw new DataTraversalException(e);
		} catch (InterruptedException e) {
			throw new UserStoppedException();
		}
		
		// When a linkage strategy is registered, the single value is handed to it together with
		// the field, UI id and tag, and its return value replaces the raw member.
		ILinkageStrategy linkageService = CustomStrategyRegistrar.getStrategy(ILinkageStrategy.class);
		if (null != linkageService) {
			Set<Object> memberSet = new HashSet<Object>(1);
			memberSet.add(member);
			member = linkageService.storeLinkageForeignKeysForDetailData(memberSet, metaFieldFullName, bizUiId, tag);
		}
		
		return member;
	}
	
	/**
	 * Looks up one field of one cached row. When the extended data source reports a union-table
	 * filter for the field, it returns the value only if the row's entity name matches the filter.
	 */
	private String getMember(String metaFieldFullName, IDataSourceVisitor dataSource, long rowIdx, String bizUiId,
			IDataSourceVisitor dataSourceVisitor) throws AbstractDataSourceException, InterruptedException {
		String member = null;
		Set<DSFieldKey> usedDSFieldKey = new HashSet<DSFieldKey>(1);
		Map<String, String> unionTableAdditionFilter = null;
		String[] parts = MetaField.decodeFullName(metaFieldFullName);
		
		// The entity-name key is the first part of the decoded full name plus the suffix constant;
		// for a first part "T1" it is "T1.custom_biz_entity_name".
		String metaFieldEntityName = parts[0]+CUSTOM_BIZ_ENTITY_NAME_FIELD;
		// The union filter comes from the plain data source visitor, while the row itself is read
		// from the cached source; the entity-name field is read only when that filter is
		// non-empty.
		if (dataSourceVisitor instanceof IDataSourceExtend) {
			IDataSourceExtend dataSourceExtend = (IDataSourceExtend)dataSourceVisitor;//获取扩展实现对象
			unionTableAdditionFilter = dataSourceExtend.getUnionTableAdditionFilter(metaFieldFullName, bizUiId);//组合过滤方案取数过滤条件
			if (!unionTableAdditionFilter.isEmpty()) {
				usedDSFieldKey.add(new DSFieldKey(metaFieldEntityName));
			}
		}
		usedDSFieldKey.add(new DSFieldKey(metaFieldFullName));
		
		// Only the fields in usedDSFieldKey are loaded, so the returned map holds at most the
		// target field and the entity-name field.
		Map<String,Object> targetRowData = findTargetRow(dataSource, rowIdx, usedDSFieldKey);
		
		if (targetRowData == null || targetRowData.get(metaFieldFullName) == null) {
			return member;	
		}
	
		//1.过滤方案的过滤实体编码  unionTableAdditionFilter.get(metaFieldEntityName)== targetRowData.get(metaFieldEntityName)
		if (null != unionTableAdditionFilter && !unionTableAdditionFilter.isEmpty()) {
			String entityName = unionTableAdditionFilter.get(metaFieldEntityName);
			if(entityName.equals(targetRowData.get(metaFieldEntityName))){
				member = String.valueOf(targetRowData.get(metaFieldFullName));	
			}		
		} else {
			//2.指标所在图形上的  获取目标字段值
			member = String.valueOf(targetRowData.get(metaFieldFullName));	
		}	
		return member;
	}
	
	/**
	 * Scans the iterator with a 1-based counter and keeps the row at position rowIdx. For rowIdx
	 * 3, rows 1 and 2 pass, row 3 is kept, and reading row 4 returns it early. rowIdx 0 or past
	 * the last row gives null.
	 */
	private Map<String, Object> findTargetRow(IDataSourceVisitor dataSource, long rowIdx, Set<DSFieldKey> usedDSFieldKey) throws AbstractDataSourceException, InterruptedException {
		Map<String,Object> targetRowData = null;
		IDataIterator rowIt = null;
		try {
			rowIt = dataSource.iterator();
			rowIt.init(usedDSFieldKey, null, null);
			int currentRowIndex = 1;
			while(rowIt.hasNextRow()) {
				// The row is read before the comparison, so one row beyond the target is consumed
				// before the early return.
				Map<String,Object> currentRowData = rowIt.nextRow();
				if (currentRowIndex > rowIdx) {
					return targetRowData;
				}
				
				if (currentRowIndex == rowIdx) {
					targetRowData = currentRowData;
				}
				++currentRowIndex;
			}
		} finally {
			CloseUtil.close(rowIt);
		}
		
		return targetRowData;
	}
	
	/**
	 * Adds the additional filters and the clicked cell's coordinate filters to the passed model,
	 * then runs a detail engine. It returns a map holding "dataRowInfo" and "dataSourceCacheKey",
	 * where the key may be null. The model is changed in place, so the filters must be added
	 * before the engine runs.
	 */
	public Map<String, Object> getDataDetailRowNumsForLonger(AnalyticalModel model, AdditionalFilters additionalFilters,
			TableViewCoordinate coordinate) throws AnalysisException {
		if (additionalFilters != null) {
			AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
			afd.mergeIntoLonger(model, additionalFilters);
		}
		coordinate.addFilterToModel(model, getI18nContext());
		// 没有计算字段上的维度过滤时，结果为连续的全部缓存行
		boolean isWholeCachedRows = !hasDimensionFilterWithCalculationField(model);
		IDataSourceVisitor dataSource = createDataSourceVisitor();
		// Only the md-of-source branch uses this wrapper; the other branch builds its runner from
		// the data source creator.
		DetailDataSourceVisitor dataSrcVisitorWrap = new DetailDataSourceVisitor(dataSource);
		ICorrespondent correspondent = createExecutingCorrespondent();
		AbstractEngine engine;
		long dataRowTotal;
		String cacheKey;
		try {
			// The md runner's cache key is taken as it comes. The factory runner is asked to
			// calculate the total so getDataRowTotal is filled.
			if (model.getMeta().isMdOfSrcMode()) {
				MdEngineRunnerForDataDetail engineRunner = new MdEngineRunnerForDataDetail(dataSrcVisitorWrap, model, isWholeCachedRows);
				engineRunner.setI18nContext(getI18nContext());
				engine = engineRunner.run(correspondent);
				dataRowTotal = engineRunner.getDataRowTotal();
				cacheKey = engineRunner.getSubDataSourceCacheKey();
			} else {
				EngineRunnerForDataDetail engineRunner = EngineRunnerFactory.createEngineRunnerForDataDetail(getDataSourceCreator(), model, isWholeCachedRows);
				engineRunner.setI18nContext(getI18nContext());
				engineRunner.setCalculateTotal(true);
				engine = engineRunner.run(correspondent);
				dataRowTotal = engineRunner.getDataRowTotal();
				cacheKey = engineRunner.getSubDataSourceCacheKey();
				// A null sub data source key switches the result to the continuous range
				// 1..dataRowTotal instead of row numbers collected from the cuboid.
				if (cacheKey == null) {
					isWholeCachedRows = true;
				}
			}
		} finally {
			// The correspondent is destroyed whether the run succeeds or throws.
			destroyExecutingCorrespondent(correspondent);
		}
		
		DataRowInfo dri;
		// Continuous info covers all rows inclusively: a total of 250 gives start 1 and end 250.
		// Otherwise the sorted row numbers come from the engine's cuboid.
		if (isWholeCachedRows) {
			dri = new DataRowInfo();
			dri.setStart(1L);
			dri.setEnd(dataRowTotal);
		} else {
			dri = createDataRowInfo(engine);
		}
		dri.setContinuousRows(isWholeCachedRows);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("dataRowInfo", dri);
		result.put("dataSourceCacheKey", cacheKey);
		return result;
	}
	
	/**
	 * Square version of the row-number lookup. Additional filters are merged into the model and
	 * cleared in the finally, coordinate filters go onto the runner's own model, and the result
	 * map has the same two keys as the longer version.
	 */
	public Map<String, Object> getDataDetailRowNumsForSquare(SquareModel model, AdditionalFilters additionalFilters,
			ChartCoordinate coordinate) throws AnalysisException {
		try {
			mergeAdditionalFiltersIntoSquareIfAny(model, additionalFilters);
			boolean isWholeCachedRows = !hasDimensionFilterWithCalculationField(model);
			IDataSourceVisitor dataSource = createDataSourceVisitor();
			new DetailDataSourceVisitor(dataSource);
			ICorrespondent correspondent = createExecutingCorrespondent();
			AbstractEngine engine;
			long dataRowTotal;
			String cacheKey;
			try {
				// The runner is created before the coordinate filters are added because the
				// filters go onto engineRunner.getModel(), the model that run() executes.
				com.dornemex.abi.core.engine.runner.square.EngineRunnerForDataDetail engineRunner = com.dornemex.abi.core.engine.runner.square.EngineRunnerFactory
						.createEngineRunnerForDataDetail(getDataSourceCreator(), model, getI18nContext(), isWholeCachedRows);
				engineRunner.setCalculateTotal(true);
				// The additional filters are also passed to the runner as a hint for its top-N
				// pass, separately from the merge above.
				if (additionalFilters != null) {
					engineRunner.setAdditionalFiltersForTopNPassHint(additionalFilters);
				}
				if (coordinate != null) {
					coordinate.addFilterToModel(engineRunner.getModel(), getI18nContext());
				}
				engine = engineRunner.run(correspondent);
				dataRowTotal = engineRunner.getDataRowTotal();
				cacheKey = engineRunner.getSubDataSourceCacheKey();
				if (cacheKey == null) {
					isWholeCachedRows = true;
				}
			} finally {
				destroyExecutingCorrespondent(correspondent);
			}
			
			DataRowInfo dri;
			if (isWholeCachedRows) {
				dri = new DataRowInfo();
				dri.setStart(1L);
				dri.setEnd(dataRowTotal);
			} else {
				dri = createDataRowInfo(engine);
			}
			dri.setContinuousRows(isWholeCachedRows);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("dataRowInfo", dri);
			result.put("dataSourceCacheKey", cacheKey);
			return result;
		} finally {
			model.clearAdditionalFilterMergeMarker();// 必须进行清除,不可以影响原始model
		}
	}
	
	/**
	 * True when any filter sits on a dimension whose meta field is a calculation. Callers then
	 * start with isWholeCachedRows false and ask the engine for discrete row numbers. Any model
	 * that is not a SquareModel is read as an AnalyticalModel.
	 */
	private boolean hasDimensionFilterWithCalculationField(IQingModel model) {
		if (model instanceof SquareModel) {
			List<FilterItem> items = ((SquareModel) model).getFilters();
			for (FilterItem item : items) {
				AnalyticalField field = item.getField();
				if (field.isDimension() && field.getMetaField().isCalculation()) {
					return true;
				}
			}
		} else {
			List<AnalyticalField> fields = ((AnalyticalModel) model).getFilterFieldSet().getFields();
			for (AnalyticalField field : fields) {
				if (field.isDimension() && field.getMetaField().isCalculation()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gathers the row numbers of every RowNum aggregator in the cuboid and sorts them ascending,
	 * because makeOutputRows and the discrete page getter scan forward. continuousRows is left for
	 * the caller to set.
	 */
	private static DataRowInfo createDataRowInfo(AbstractEngine engine) {
		DataRowInfo dri = new DataRowInfo();
		Cuboid cuboid = engine.getCuboid();
		List<Long> expectedRowNums = collectRowNumbers(cuboid);
		Collections.sort(expectedRowNums);
		dri.setRowNumbers(expectedRowNums);
		return dri;
	}
	
	/**
	 * Values of the clicked table cell, split into row, column and other dimensions; each list
	 * pairs by position with the matching dimension field list of the model.
	 */
	public static class TableViewCoordinate {
		private List<CellExecutableValue> row = new ArrayList<CellExecutableValue>();
		private List<CellExecutableValue> column = new ArrayList<CellExecutableValue>();
		private List<CellExecutableValue> others = new ArrayList<CellExecutableValue>();
		
		public List<CellExecutableValue> getRow() {
			return row;
		}
		
		public List<CellExecutableValue> getColumn() {
			return column;
		}
		
		public List<CellExecutableValue> getOthers() {
			return others;
		}		
		
		/**
		 * The assistant structure of the model's chart type supplies the row, column and cell
		 * dimension fields. One discrete filter per paired value is appended to the model's
		 * existing filter field set, so the model keeps these filters after the call.
		 */
		public void addFilterToModel(AnalyticalModel model, II18nContext i18nCtx) {
			AbstractChartTypeCoupler ctc = ChartTypeComposerFactory.getInstance(model.getChartType());
			ModelAssistantStructure modelAssistantStructure = ctc.parseAssistantStructure(model);
			List<AnalyticalField> colFields = modelAssistantStructure.getColumnDimensionFields();
			List<AnalyticalField> rowFields = modelAssistantStructure.getRowDimensionFields();
			List<AnalyticalField> cellFields = modelAssistantStructure.getCellDimensionFields();
			FilterFieldSet filterFieldSet = model.getFilterFieldSet();
			// column rows others
			modifyFilterFieldSet(filterFieldSet, colFields, getColumn(), i18nCtx);
			modifyFilterFieldSet(filterFieldSet, rowFields, getRow(), i18nCtx);
			modifyFilterFieldSet(filterFieldSet, cellFields, getOthers(), i18nCtx);
			model.setFilterFieldSet(filterFieldSet);
		}
		
	    /**
	     * Pairs the i-th field with the i-th value. With fields [A, B, C] and values [x, y],
	     * filters A=x and B=y are added and C is ignored. A null field list adds nothing.
	     */
	    private static void modifyFilterFieldSet(FilterFieldSet originFilterFieldSet, List<AnalyticalField> fields,
	    		List<CellExecutableValue> cevs, II18nContext i18nCtx) {
	        if (null == fields) {
	            return;
	        }
	        
	        List<AnalyticalField> filterFields = originFilterFieldSet.getFields();
	        List<AbstractAnalyticalFilter> filters = originFilterFieldSet.getFilters();
	        int actualSize = Math.min(cevs.size(), fields.size());//两者长度可能不一致，取较小的长度
	        for (int i = 0; i < actualSize; i++) {
	            AnalyticalField field = fields.get(i);
	            // Filter fields are copies for non-date types, so the dimension field in the chart
	            // keeps its number format.
	            field = createFilterField(field);
				DiscreteFilter filter = createFilter(cevs.get(i), field, i18nCtx);
	            filterFields.add(field);
	            filters.add(filter);
	        }
	        originFilterFieldSet.setFields(filterFields);
	        originFilterFieldSet.setFilters(filters);	
	    }		
	}

	/**
	 * Parallel lists of chart field ids and encoded values. The loop runs over values, so fields
	 * needs at least as many entries.
	 */
	public static class ChartCoordinate {
		private List<String> fields;
		private List<String> values;
		
		/**
		 * Each id is resolved by searching the chart's fields and each value is decoded into
		 * executable values; a FilterItem pairing the filter field with its discrete filter is
		 * appended, and the model's filter list is created when it is null.
		 */
		public void addFilterToModel(SquareModel model, II18nContext i18nCtx) {
			List<FilterItem> filters = model.getFilters();
			for (int i = 0; i < values.size(); i++) {
				String fieldId = fields.get(i);
				AnalyticalField field = searchField(model, fieldId);
				field = createFilterField(field);
				String value = values.get(i);
				List<ExecutableValue> evs = ExecutableValueCoder.decodeComplexValue(value);
				DiscreteFilter filter = createFilter(evs, field, i18nCtx);
				FilterItem filterItem = new FilterItem();
				filterItem.setField(field);
				filterItem.setFilter(filter);
				if (filters == null) {
					filters = new ArrayList<FilterItem>();
					model.setFilters(filters);
				}
				filters.add(filterItem);
			}
		}

		/**
		 * The visitor stores a matching field in a one-element array because an anonymous class
		 * cannot assign a local variable. It returns null when no field has the id.
		 */
		private AnalyticalField searchField(SquareModel model, final String id) {
			final AnalyticalField[] targets = new AnalyticalField[1];
			model.getChartModel().visitEachField(new AbstractFieldVisitor() {

				@Override
				public boolean visit(AnalyticalField field) {
					if (id.equals(field.getId())) {
						targets[0] = field;
						return true;
					}
					return false;
				}
			});
			return targets[0];
		}
	}
	
	private static AnalyticalField createFilterField(AnalyticalField field) {
		// 非日期字段复制后清除数字格式
		if (DataType.DATE != field.getDataType()) {
			field = field.copy();
			field.setNumberFormat("");
		}
		// Date fields come back as the same instance, not a copy.
		return field;
	}
	
	/**
	 * A complex cell value expands into its decoded members; a simple one is used as the single
	 * member. hasComplex must run first because it fills the list that getComplexValues returns.
	 */
	private static DiscreteFilter createFilter(CellExecutableValue cev, AnalyticalField field, II18nContext i18nCtx) {
		List<ExecutableValue> evs = null;
		if (cev.hasComplex()) {
			evs = cev.getComplexValues();
		} else {
			evs = new ArrayList<ExecutableValue>();
			evs.add(cev);
		}
		return createFilter(evs, field, i18nCtx);
	}
	
	/**
	 * Each member goes through GainerPeers, with parent-child dimension members wrapped as a
	 * searching key first; the filter's selected values are all the prepared values the gainer
	 * collected.
	 */
	private static DiscreteFilter createFilter(List<ExecutableValue> evs, AnalyticalField field, II18nContext i18nCtx) {
		GainerPeers gainerPeer = new GainerPeers(field, i18nCtx);
		DiscreteFilter filter = new DiscreteFilter();
		for (ExecutableValue each : evs) {
			Object member = each.getOriginalValue();
			if (field.isParentChildDimension()) {
				ParentChildDimensionMember pcd = ParentChildDimensionMember.createSearchingKey(member);
				gainerPeer.gain(pcd);
			} else {
				gainerPeer.gain(member);
			}
		}
		List<String> selecteds = gainerPeer.getAllPreparedValue();
		filter.setSelecteds(selecteds);
		return filter;
	}
	
	/**
	 * 以字段名为key，用于在当前过程中得到字段对应的字段值
	 * 
	 */
	private static class FormulaExecuteContext extends AbstractExecuteContext {
		private Map<String, MetaField> _metaFields;
		private Map<String, ?> _row;
		private Map<String, String> _params;

		public void setMeta(Meta meta) {
			_metaFields = meta.createSearchingMap();
		}
		
		public void setParams(Map<String,String> params) {
			_params = params;
		}
		
		public void bindData(Map<String, ?> row) {
			_row = row;
		}
		
		@Override
		public Object getValue(IExpr expr) throws ExecuteException {
			if (expr instanceof RefExpr) {
				String fieldName = ((RefExpr)expr).getName();
				// The row is looked up by the reference name; when its value is null and the name
				// maps to a valid calculated field, that field's expression runs in this same
				// context, so calculations can build on other calculations.
				Object value = _row.get(fieldName);
				if (value == null) {
					MetaField mf = _metaFields.get(fieldName);
					if (mf != null && mf.isValidCalculation()) {
						IExpr refExpr = mf.getExpr();
						value = refExpr.execute(this);
					}
				}
				return value;
			} else if (expr instanceof AbstractAggregationFunction) {
				// Only one row is in context, so the aggregation is applied to that row's single
				// value.
				return processAggFunction((AbstractAggregationFunction)expr);
			} else if (expr instanceof Param) {
				String parameterValue = null;
				Param paramExpr = (Param) expr;
				IExpr sub = paramExpr.getParameterNameExpr();
				// The parameter name is itself an expression and is evaluated first. The default
				// expression runs only when no value is supplied, including when _params is null.
				String parameterName = (String) sub.execute(this);
				parameterValue = (_params == null ? null : _params.get(parameterName));
				if (parameterValue == null && paramExpr.hasDefaultValue()) {
					sub = paramExpr.getDefaultValueExpr();
					String defaultValue = (String) sub.execute(this);
					parameterValue = defaultValue;
				}
				return parameterValue;
			}
			
			// Any other expression type resolves to null.
			return null;
		}
		
		private Object processAggFunction(AbstractAggregationFunction expr) throws ExecuteException {
			Aggregator aggregator = Aggregator.create(expr.getAggregation());
			Object value = expr.getSubExprs()[0].execute(this);
			aggregator.append(value);
			return aggregator.getValue();
		}

	}

	/**
	 * Describes which rows to read: either the inclusive range start..end or a sorted list of
	 * 1-based row numbers, chosen by continuousRows. The page getters overwrite these fields in
	 * place for each page.
	 */
	public static class DataRowInfo {
		private List<Long> rowNumbers;//离散情况下的行号
		private Long start;				//连续情况下的开始行号,包含在内
		private Long end;				//连续情况下的结束行号,包含在内
		private boolean continuousRows;
		
		public List<Long> getRowNumbers() {
			return rowNumbers;
		}
		
		public void setRowNumbers(List<Long> rowNumers) {
			this.rowNumbers = rowNumers;
		}

		public Long getStart() {
			return start;
		}

		public void setStart(Long start) {
			this.start = start;
		}

		public Long getEnd() {
			return end;
		}

		public void setEnd(Long end) {
			this.end = end;
		}

		public boolean isContinuousRows() {
			return continuousRows;
		}

		public void setContinuousRows(boolean continuousRows) {
			this.continuousRows = continuousRows;
		}
		
	}

	/**
	 * With a cache key, rows come from the cached source. Otherwise the coordinate filters are
	 * added to the model and a direct engine reads the page, which uses only dri's start and end.
	 */
	public DataDetailSegment getDataDetailDataForLonger(AnalyticalModel model, TableViewCoordinate coordinate, String dataSourceCacheKey, DataRowInfo dri, Meta meta,
			AdditionalFilters additionalFilters) throws AnalysisException {
		if (dataSourceCacheKey != null) {
			return getDataDetailData(dataSourceCacheKey, dri, meta, additionalFilters);
		}
		
		FormulaExecuteContext context = new FormulaExecuteContext();
		context.setMeta(meta);
		context.setParams(pickParameters(additionalFilters));
		context.setI18nContext(getI18nContext());
		
		FormatTool formatTool = new FormatTool(true);
		
		// The coordinate filters change the passed model before the engine runs.
		coordinate.addFilterToModel(model, getI18nContext());
		List<List<Object>> outputRows = fetchOneDataSegmentForLonger(model, meta, dri, context, formatTool);
		return new DataDetailSegment(outputRows);
	}
	
	/**
	 * Runs a direct engine for one page and converts each row the consumer receives with
	 * makeOneRow. The pagination offset is 0-based: start 5001 and end 10000 give offset 5000 and
	 * count 5000. Totals are not calculated here.
	 */
	private List<List<Object>> fetchOneDataSegmentForLonger(AnalyticalModel model, Meta meta, DataRowInfo dri, FormulaExecuteContext context, FormatTool formatTool) throws AnalysisException {
		List<MetaField> allFields = new ArrayList<MetaField>();
		Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
		pickFieldsFromMeta(meta, allFields, allKeys);
		ICorrespondent correspondent = createExecutingCorrespondent();
		List<List<Object>> outputRows = new ArrayList<List<Object>>();
		try {
			EngineRunnerForDataDetail engineRunner = new DirectEngineRunnerForDataDetail(createDataSourceVisitor(), model, true);
			engineRunner.setCalculateTotal(false);
			engineRunner.setDataDetailPagination(new DataDetailPagination(dri.getStart() - 1, dri.getEnd() - dri.getStart() + 1));
			engineRunner.setDetailDataConsumer(row -> {
				List<Object> oneRow = makeOneRow(context, formatTool, row, allFields);
				outputRows.add(oneRow);
			});
			engineRunner.run(correspondent);
		} finally {
			destroyExecutingCorrespondent(correspondent);
		}
		
		return outputRows;
	}
	
	/**
	 * Reads only row rowNum (offset rowNum-1, count 1) and copies its raw values into the result.
	 * The map stays empty if the engine delivers no row.
	 */
	private Map<String, Object> fetchOneRowForLonger(AnalyticalModel model, Meta meta, long rowNum, FormulaExecuteContext context, FormatTool formatTool)
			throws AnalysisException {
		List<MetaField> allFields = new ArrayList<MetaField>();
		Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
		pickFieldsFromMeta(meta, allFields, allKeys);
		ICorrespondent correspondent = createExecutingCorrespondent();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			EngineRunnerForDataDetail engineRunner = new DirectEngineRunnerForDataDetail(createDataSourceVisitor(), model, true);
			engineRunner.setCalculateTotal(false);
			engineRunner.setDataDetailPagination(new DataDetailPagination(rowNum - 1, 1));
			engineRunner.setDetailDataConsumer(row -> {
				result.putAll(row);
			});
			engineRunner.run(correspondent);
		} finally {
			destroyExecutingCorrespondent(correspondent);
		}
		return result;
	}
		
	/**
	 * The cached path returns before any merge, so the merge marker is touched only on the engine
	 * path.
	 */
	public DataDetailSegment getDataDetailDataForSquare(SquareModel model, ChartCoordinate coordinate,String dataSourceCacheKey,DataRowInfo dri, Meta meta,
			AdditionalFilters additionalFilters) throws AnalysisException {
		if (dataSourceCacheKey != null) {
			return getDataDetailData(dataSourceCacheKey, dri, meta, additionalFilters);
		}
		try {
			mergeAdditionalFiltersIntoSquareIfAny(model, additionalFilters);

			FormulaExecuteContext context = new FormulaExecuteContext();
			context.setMeta(meta);
			context.setParams(pickParameters(additionalFilters));
			context.setI18nContext(getI18nContext());

			FormatTool formatTool = new FormatTool(true);

			List<List<Object>> outputRows = fetchOneDataSegmentForSquare(model, coordinate, meta, dri, context, formatTool, additionalFilters);
			return new DataDetailSegment(outputRows);
		} finally {
			model.clearAdditionalFilterMergeMarker();//必须进行清除,不可以影响原始model
		}
	}
	
	/**
	 * Like the longer version, but the coordinate filters go onto the runner's model and the
	 * additional filters are passed as the top-N hint.
	 */
	private List<List<Object>> fetchOneDataSegmentForSquare(SquareModel model, ChartCoordinate coordinate, Meta meta, DataRowInfo dri, FormulaExecuteContext context, FormatTool formatTool, AdditionalFilters additionalFilters) throws AnalysisException {
		List<MetaField> allFields = new ArrayList<MetaField>();
		Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
		pickFieldsFromMeta(meta, allFields, allKeys);
		ICorrespondent correspondent = createExecutingCorrespondent();
		List<List<Object>> outputRows = new ArrayList<List<Object>>();
		try {
			com.dornemex.abi.core.engine.runner.square.EngineRunnerForDataDetail engineRunner = new com.dornemex.abi.core.engine.runner.square.direct.DirectEngineRunnerForDataDetail(
					createDataSourceVisitor(), model, getI18nContext(), true);
			engineRunner.setCalculateTotal(false);
			if (additionalFilters != null) {
				engineRunner.setAdditionalFiltersForTopNPassHint(additionalFilters);
			}
			if (coordinate != null) {
				coordinate.addFilterToModel(engineRunner.getModel(), getI18nContext());
			}
			engineRunner.setDataDetailPagination(new DataDetailPagination(dri.getStart() - 1, dri.getEnd() - dri.getStart() + 1));
			engineRunner.setDetailDataConsumer(row -> {
				List<Object> oneRow = makeOneRow(context, formatTool, row, allFields);
				outputRows.add(oneRow);
			});
			engineRunner.run(correspondent);
		} finally {
			destroyExecutingCorrespondent(correspondent);
		}
		
		return outputRows;
	}
	
	/**
	 * Reads one raw row through a direct square engine; unlike the segment fetch, no top-N hint is
	 * set here.
	 */
	private Map<String, Object> fetchOneRowForSquare(SquareModel model, ChartCoordinate coordinate, Meta meta, long rowNum, FormulaExecuteContext context, FormatTool formatTool)
			throws AnalysisException {
		List<MetaField> allFields = new ArrayList<MetaField>();
		Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
		pickFieldsFromMeta(meta, allFields, allKeys);
		ICorrespondent correspondent = createExecutingCorrespondent();
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			com.dornemex.abi.core.engine.runner.square.EngineRunnerForDataDetail engineRunner = new com.dornemex.abi.core.engine.runner.square.direct.DirectEngineRunnerForDataDetail(
					createDataSourceVisitor(), model, getI18nContext(), true);
			engineRunner.setCalculateTotal(false);
			if (coordinate != null) {
				coordinate.addFilterToModel(engineRunner.getModel(), getI18nContext());
			}
			engineRunner.setDataDetailPagination(new DataDetailPagination(rowNum - 1, 1));
			engineRunner.setDetailDataConsumer(row -> {
				result.putAll(row);
			});
			engineRunner.run(correspondent);
		} finally {
			destroyExecutingCorrespondent(correspondent);
		}
		return result;
	}
	
	/**
	 * Without a cache key, fetches the raw target row through the engine and applies the same
	 * entity-name check as getMember. A mismatch or a null field value gives null. This path
	 * neither throws for a missing value nor applies the linkage strategy.
	 */
	public String getDataDetailValueForSquare(SquareModel model, Meta meta, AdditionalFilters additionalFilters, 
			ChartCoordinate coordinate,String dataSourceCacheKey,long rowNum, String metaFieldFullName, String bizUiId,String tag) throws AnalysisException {
		
		if (dataSourceCacheKey != null) {
			return getDataDetailValue(dataSourceCacheKey, rowNum, metaFieldFullName, bizUiId, tag);
		}
		
		try {
			mergeAdditionalFiltersIntoSquareIfAny(model, additionalFilters);
			FormulaExecuteContext context = new FormulaExecuteContext();
			context.setMeta(meta);
			context.setParams(pickParameters(additionalFilters));
			context.setI18nContext(getI18nContext());
			FormatTool formatTool = new FormatTool(true);
			Map<String,Object> targetRowData = fetchOneRowForSquare(model, coordinate, meta, rowNum, context, formatTool);
			
			Map<String, String> unionTableAdditionFilter = null;
			String[] parts = MetaField.decodeFullName(metaFieldFullName);
			
			String metaFieldEntityName = parts[0]+CUSTOM_BIZ_ENTITY_NAME_FIELD;
			// A new data source visitor is created here only to ask for the union-table filter.
			IDataSourceVisitor  dataSourceVisitor  = createDataSourceVisitor();
			if (dataSourceVisitor instanceof IDataSourceExtend) {
				IDataSourceExtend dataSourceExtend = (IDataSourceExtend)dataSourceVisitor;//获取扩展实现对象
				unionTableAdditionFilter = dataSourceExtend.getUnionTableAdditionFilter(metaFieldFullName, bizUiId);
				if (targetRowData.get(metaFieldFullName) != null && null != unionTableAdditionFilter && !unionTableAdditionFilter.isEmpty()) {
					String entityName = unionTableAdditionFilter.get(metaFieldEntityName);
					if(!entityName.equals(targetRowData.get(metaFieldEntityName))){
						return null;
					}	
				} 
			}
			
			return targetRowData.get(metaFieldFullName) == null ? null : String.valueOf(targetRowData.get(metaFieldFullName));
			
		} finally {
			model.clearAdditionalFilterMergeMarker();
		}
	}
	
	/**
	 * Longer counterpart of getDataDetailValueForSquare; the coordinate filters are added to the
	 * passed model before the single row is fetched.
	 */
	public String getDataDetailValueForLonger(AnalyticalModel model, Meta meta, AdditionalFilters additionalFilters, TableViewCoordinate coordinate, String dataSourceCacheKey,long rowNum, String metaFieldFullName, String bizUiId,String tag)
			throws AnalysisException {
		if (dataSourceCacheKey != null) {
			return getDataDetailValue(dataSourceCacheKey, rowNum, metaFieldFullName, bizUiId, tag);
		}

		FormulaExecuteContext context = new FormulaExecuteContext();
		context.setMeta(meta);
		context.setParams(pickParameters(additionalFilters));
		context.setI18nContext(getI18nContext());
		
		FormatTool formatTool = new FormatTool(true);
		
		coordinate.addFilterToModel(model, getI18nContext());
		Map<String, Object> targetRowData = fetchOneRowForLonger(model, meta, rowNum, context, formatTool);
			
		Map<String, String> unionTableAdditionFilter = null;
		String[] parts = MetaField.decodeFullName(metaFieldFullName);
		String metaFieldEntityName = parts[0] + CUSTOM_BIZ_ENTITY_NAME_FIELD;
		IDataSourceVisitor dataSourceVisitor = createDataSourceVisitor();
		if (dataSourceVisitor instanceof IDataSourceExtend) {
			IDataSourceExtend dataSourceExtend = (IDataSourceExtend) dataSourceVisitor;// 获取扩展实现对象
			unionTableAdditionFilter = dataSourceExtend.getUnionTableAdditionFilter(metaFieldFullName, bizUiId);
			if (targetRowData.get(metaFieldFullName) != null && null != unionTableAdditionFilter && !unionTableAdditionFilter.isEmpty()) {
				String entityName = unionTableAdditionFilter.get(metaFieldEntityName);
				if (!entityName.equals(targetRowData.get(metaFieldEntityName))) {
					return null;
				}
			}
		}

		return targetRowData.get(metaFieldFullName) == null ? null : String.valueOf(targetRowData.get(metaFieldFullName));
	}

	/**
	 * 指标下钻导出
	 * @param qingFile
	 * @param dataSourceCacheKey
	 * @param dri
	 * @param metaToExport
	 * @param additionalFilters
	 * @throws AnalysisException
	 */
	public void exportDataDetail(IFile qingFile, String dataSourceCacheKey, DataRowInfo dri, Meta metaToExport, 
			AdditionalFilters additionalFilters) throws AnalysisException {
		List<MetaField> metaFields = new ArrayList<MetaField>();
		Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
		pickFieldsFromMeta(metaToExport, metaFields, allKeys);
		Map<String, String> params = pickParameters(additionalFilters);
		IDataIterator rowIterator = null;
		try {
			IDataSourceVisitor dataSource = getDataSourceCreator().createCachedDataSourceVisitor(dataSourceCacheKey);
			rowIterator = dataSource.iterator();
			// The iterator is opened here and handed to the write callback; the finally closes it
			// after write returns or throws.
			rowIterator.init(allKeys, null, null);
			exportDataDetail(qingFile, rowIterator, dri, metaToExport, metaFields, params);
		} catch (InterruptedException e) {
			throw new UserStoppedException();
		} catch (AbstractDataSourceException e) {
			throw new DataTraversalException(e);
		} finally {
			CloseUtil.close(rowIterator);
		}
	}

	/**
	 * 将明细数据以Excel格式写入文件
	 * @param qingFile
	 * @param rowIterator
	 * @param dri
	 * @param metaToExport
	 * @param metaFields
	 * @param params
	 * @throws ExportIOException
	 */
	private void exportDataDetail(IFile qingFile, final IDataIterator rowIterator, final DataRowInfo dri, final Meta metaToExport, 
			final List<MetaField> metaFields, final Map<String, String> params) throws ExportIOException {
		try {
			qingFile.write(new IWriteCall() {
				public void call(OutputStream outputStream) throws IOException {
					try {
						convertDataDetailToExcel(outputStream, rowIterator, dri, metaToExport, metaFields, params);
					} catch (UserStoppedException e) {
						throw new IOException(e);
					} catch (AnalysisException e) {
						throw new IOException(e);
					}
				}
			}, true);
		} catch (IOException e) {
			throw new ExportIOException(e);
		}
	}
	
	/**
	 * 获取行数据
	 * @param context
	 * @param formatTool
	 * @param metaFields
	 * @param rowIt
	 * @param rowIdxRelatedToIterator
	 * @param dri
	 * @return
	 * @throws UserStoppedException
	 * @throws DataTraversalException
	 */
	private static List<List<Object>> makeOutputRows(FormulaExecuteContext context, FormatTool formatTool,
			List<MetaField> metaFields, IDataIterator rowIt, long[] rowIdxRelatedToIterator, DataRowInfo dri) throws UserStoppedException, DataTraversalException {
		List<List<Object>> outputRows = new ArrayList<List<Object>>();
		try {
			// rowIdxRelatedToIterator holds how many rows of this iterator were already consumed,
			// so successive pages on the same iterator resume where the last call stopped and
			// never rewind.
			boolean continuousRows = dri.isContinuousRows();
			long currentRowIndex = rowIdxRelatedToIterator[0];
			if (continuousRows) {
				long expectRow = dri.getStart();
				long endRow = dri.getEnd();
				while(rowIt.hasNextRow()) {
					Map<String,Object> row = rowIt.nextRow();
					// Null rows are skipped without advancing the counter.
					if (row == null) {
						continue;
					}
					++currentRowIndex;
					// Continuous trace with start 3 and end 4 from a fresh iterator: rows 1 and 2
					// pass, 3 is output, then 4 is output and the loop breaks, leaving the counter
					// at 4 so the next page resumes at row 5.
					if (currentRowIndex == expectRow) {
						outputRows.add(makeOneRow(context, formatTool, row, metaFields));
						if (expectRow >= endRow) {
							break;
						}
						++expectRow;
					}
				}
			} else {
				// Row numbers are sorted and matched in one forward pass; a number at or below the
				// rows already consumed can no longer match. An empty list reads no rows.
				List<Long> expectedRowNums = dri.getRowNumbers();
				Collections.sort(expectedRowNums);
				Iterator<Long> expectRowIt = expectedRowNums.iterator();
				if (expectRowIt.hasNext()) {
					long expectRow = expectRowIt.next();
					while(rowIt.hasNextRow()) {
						Map<String,Object> row = rowIt.nextRow();
						if (row == null) {
							continue;
						}
						++currentRowIndex;
						if (currentRowIndex == expectRow) {
							outputRows.add(makeOneRow(context, formatTool, row, metaFields));
							if (!expectRowIt.hasNext()) {
								break;
							}
							expectRow = expectRowIt.next();
						}
					}
				}
			}
			// The consumed-row count is written back for the next call.
			rowIdxRelatedToIterator[0] = currentRowIndex;
			return outputRows;
		} catch (InterruptedException e) {
			throw new UserStoppedException();
		} catch(AbstractDataSourceException e) {
			throw new DataTraversalException(e);
		}
	}
	
	/**
	 * 获取一行数据并进行格式化
	 * @param context
	 * @param formatTool
	 * @param row
	 * @param metaFields
	 * @return
	 */
	private static List<Object> makeOneRow(FormulaExecuteContext context, FormatTool formatTool, Map<String, ?> row, List<MetaField> metaFields) {
		// The row is bound first so calculated fields evaluate against it. Each visible field's
		// value is read by its full name, replaced by its expression result when it is a valid
		// calculation, then serialized; the output order matches metaFields.
		context.bindData(row);
		List<Object> outputRow = new ArrayList<Object>(metaFields.size());
		for (MetaField metaField : metaFields) {
			Object cellData = row.get(metaField.getFullName());
			if (metaField.isCalculation() && metaField.isValidCalculation()) {
				cellData = calculateFieldValue(metaField, context);
			}
			Object serializedCellData = serializeCellData(cellData, metaField, formatTool);
			outputRow.add(serializedCellData);
		}
		return outputRow;
	}
	
	/**
	 * An expression error yields a null cell instead of failing the row.
	 */
	private static Object calculateFieldValue(MetaField metaField, IExecuteContext context) {
		Object cellData;
		try {
			cellData = metaField.getExpr().execute(context);
		} catch (ExecuteException e) {
			cellData = null;
		}
		return cellData;
	}
	
	/**
	 * Merges every RowNum aggregator from every cell of the cuboid into one; the list comes back
	 * unsorted.
	 */
	private static List<Long> collectRowNumbers(Cuboid cuboid) {
		RowNum agg = new RowNum();
		Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
		while(it.hasNext()) {
			Aggregator[] aggregators = cuboid.getCellAggregators(it.next());
			for (Aggregator aggregator : aggregators) {
				if (aggregator instanceof RowNum) {
					agg.add(aggregator);
				}
			}
		}
		return agg.getRowNums();
	}
	
	/**
	 * Writes the cached detail rows to one sheet, page by page, reusing the same iterator and
	 * consumed-row counter. With no pages, no workbook is created and nothing reaches the stream.
	 */
	private byte[] convertDataDetailToExcel(OutputStream outputStream, IDataIterator rowIterator, 
			DataRowInfo dri, Meta metaToExport, List<MetaField> metaFields, Map<String, String> params) 
					throws IOException, AnalysisException{
		FormulaExecuteContext formulaContext = new FormulaExecuteContext();
		formulaContext.setMeta(metaToExport);
		formulaContext.setParams(params);
		formulaContext.setI18nContext(getI18nContext());
		long[] rowIdxRelatedToIterator = { 0 };
		
		SXSSFWorkbook wb = null;
		Sheet sheet = null;
		DataFormat dataFormat = null;
		int rowHeight = 24; // 行高，单位像素
		int colWidth = 100; // 列宽，单位像素

		ExcelNumberFormater excelNumberFormater = null;
		AbstractSegmentPageGetter segmentGetter = dri.isContinuousRows() ? new ContinuousRowDataDetailSegmentPageGetter(dri) : new DiscreteRowDataDetailSegmentPageGetter(dri);
		try {
			//若无数据，不生成表头
			if (segmentGetter.getTotalPages() > 0){
				// 控制打开excel内存过大
				int colNums = metaFields.size();
				// Rows kept in memory scale with column count: 8 columns keep 250 rows, and more
				// than 2000 columns yields 0, raised to 1.
				int keepRows = DEFAULT_KEEP_CELLS / colNums;
				if (keepRows == 0) {
					keepRows = 1;
				}
				wb = new SXSSFWorkbook(keepRows);

				// 建sheet和sheet表头
				sheet = wb.createSheet(DEFAULT_SHEET_NAME);
				sheet.setRightToLeft(this.getI18nContext().getLanManager().isRTL());//按当前语言设置从右到左显示
				createSheetHead(wb, sheet, metaFields, rowHeight, colWidth);

				// Excel格式
				dataFormat = wb.createDataFormat();
			}
			Map<String, XSSFCellStyle> dataFormatsCellStyleMap = new HashMap<String, XSSFCellStyle>();
			// 提取数据行
			FormatTool formatTool = new FormatTool(false);
			for (int i=0; i<segmentGetter.getTotalPages(); i++) {
				// toVisitPage rewrites dri in place into this page's range or row list, and
				// makeOutputRows continues from where the previous page left the iterator.
				dri = segmentGetter.toVisitPage(i, dri);
				// 该段返回值，最多一页的行数
				List<List<Object>> dataSegment = makeOutputRows(formulaContext, formatTool, metaFields, rowIterator,
						rowIdxRelatedToIterator, dri);
				// 填充
				for (int j = 1; j <= dataSegment.size(); j++) {
					List<Object> rowData = dataSegment.get(j - 1);
					// Rows 0 and 1 hold the header, so page i's first data row goes to 2 + i*5000;
					// page 1 starts at row 5002.
					Row row = sheet.createRow(j + 1 + i * (int)segmentGetter.getRowsPerPage());//+1 跳过表头行
					row.setHeight((short)UnitUtil.pixelToTwip(rowHeight));
					
					checkStoppedByUser();
					for (int k = 0; k < metaFields.size(); k++) {
						MetaField field = metaFields.get(k);
						Cell cell = row.createCell(k);
						// 设置格式
						DataType dataType = field.getDataType();
						Object value = rowData.get(k);
						String sValue = value == null ? "" : value.toString();// 为null的值转换为空字符串
						// 处理名称长度超过Excel规定长度时
						value = getSubName(sValue);
						if (value == null){
							cell.setBlank();
						}else if (DataType.NUMBER == dataType) {
							try {
								double doubleValue = Double.parseDouble(sValue);
								cell.setCellValue(doubleValue);
								String formatString = field.getFormatString();
								if (StringUtils.isNotEmpty(formatString)) {
									// One style per format string. The Excel format is derived
									// from the first value seen with that string, and later cells
									// reuse it.
									XSSFCellStyle cellStyle = dataFormatsCellStyleMap.get(formatString);
									if (cellStyle == null) {
										excelNumberFormater = new ExcelNumberFormater(formatString);
										// 按格式串缓存单元格样式
										cellStyle = (XSSFCellStyle)wb.createCellStyle();
										cellStyle.setDataFormat(dataFormat.getFormat(excelNumberFormater.getUsableFormatString(doubleValue)));
										dataFormatsCellStyleMap.put(formatString, cellStyle);
									}
									cell.setCellStyle(cellStyle);
								}
							} catch (NumberFormatException e) {
								cell.setCellValue(sValue);
							}
						} else {
							cell.setCellValue(sValue);
						}
					}
				}
			}
			// The workbook is written only when it was created.
			if (wb != null) {
				wb.write(outputStream);
			}
		} finally {
			if (wb != null){
				// dispose deletes the temporary files the streaming workbook uses for flushed
				// rows; the workbook is then closed.
				wb.dispose();
				CloseUtil.close(wb);
			}
		}
		
		return null;
	}

	/**
	 * Row 0 holds table names and row 1 field names. Runs of equal table names merge in row 0:
	 * tables A, A, B, B, B merge columns 0-1 and 2-4, while a single-column run stays unmerged.
	 * Only the table row gets the centered style.
	 */
	private void createSheetHead(SXSSFWorkbook wb, Sheet sheet, List<MetaField> metaFields, int rowHeight, int colWidth) {
		CellStyle style = wb.createCellStyle();
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);

		Row tableHead = sheet.createRow(0);
		tableHead.setHeight((short) UnitUtil.pixelToTwip(rowHeight));
		Row fieldHead = sheet.createRow(1);
		fieldHead.setHeight((short) UnitUtil.pixelToTwip(rowHeight));

		int start = 0;
		int end = 0;
		String lastTableName = "";
		if (!metaFields.isEmpty()) {
			MetaField metaField = metaFields.get(0);
			lastTableName = metaField.getPureDisplayName() == null ? "" : metaField.getPureDisplayName();
		}
		for (int j = 0; j < metaFields.size(); j++) {
			sheet.setColumnWidth(j, (int) UnitUtil.pixelToExcelWidth(colWidth));// 设置列宽
			
			Cell tableCell = tableHead.createCell(j);
			tableCell.setCellStyle(style);
			Cell fieldCell = fieldHead.createCell(j);
			
			MetaField metaField = metaFields.get(j);
			String tableDisplayName = (metaField.getMetaTable() == null ? null : metaField.getMetaTable().getDisplayName());
			String tableName = (tableDisplayName == null ? "" : tableDisplayName);
			String filedName = (metaField.getPureDisplayName() == null ? "" : metaField.getPureDisplayName());
			tableCell.setCellValue(this.getSubName(tableName));
			fieldCell.setCellValue(this.getSubName(filedName));
			if (lastTableName.equals(tableName)) {
				end = j;
			} else {
				if (end > start) {
					sheet.addMergedRegion(new CellRangeAddress(0, 0, start, end));
				}
				start = j;
				end = j;
			}

			lastTableName = tableName;
		}

		if (end > start) {
			sheet.addMergedRegion(new CellRangeAddress(0, 0, start, end));
		}
	}
	
	/**
	 * 0x7FFF (32767) is the most characters an Excel cell holds; longer text keeps 32764
	 * characters plus "..." to land exactly at the limit. Null passes through unchanged.
	 */
	private String getSubName(String name){
		// 处理名称长度超过Excel规定长度时
		if (name != null && name.length() > (short) 0x7FFF) {
			name = name.substring(0, 0x7FFC) + "...";
		}
		return name;
	}
	
	/**
	 * Called once per data row before its cells are written; an interrupt becomes
	 * UserStoppedException, which the write callback wraps as IOException.
	 */
	private void checkStoppedByUser() throws UserStoppedException {
		try {
			ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
		} catch (InterruptedException e) {
			throw new UserStoppedException();
		}
	}
	
	/**
	 * With a cache key, the cached export runs; otherwise the engine-based export runs inside the
	 * file write callback.
	 */
	public void exportDataDetailForLonger(AnalyticalModel model, TableViewCoordinate coordinate, IFile qingFile,
			String dataSourceCacheKey, DataRowInfo dri, Meta metaToExport, AdditionalFilters additionalFilters)
			throws AnalysisException {
		if (dataSourceCacheKey != null) {
			exportDataDetail(qingFile, dataSourceCacheKey, dri, metaToExport, additionalFilters);
			return;
		}

		try {
			qingFile.write(new IWriteCall() {
				public void call(OutputStream outputStream) throws IOException {
					try {
						convertDataDetailToExcelForLonger(outputStream, model, coordinate, dri, metaToExport, additionalFilters);
					} catch (UserStoppedException e) {
						throw new IOException(e);
					} catch (AnalysisException e) {
						throw new IOException(e);
					}
				}
			}, true);
		} catch (IOException e) {
			throw new ExportIOException(e);
		}
	}
	
	/**
	 * Adds the coordinate filters once, then reruns a direct engine for each 5000-row page and
	 * writes it. The workbook context and the page getter are both built before the loop rewrites
	 * dri, because their page counts come from dri's original range or list.
	 */
	private void convertDataDetailToExcelForLonger(OutputStream outputStream, AnalyticalModel model, TableViewCoordinate coordinate, DataRowInfo dri, Meta metaToExport,
			AdditionalFilters additionalFilters) throws IOException, AnalysisException {
		List<MetaField> metaFields = new ArrayList<MetaField>();
		Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
		pickFieldsFromMeta(metaToExport, metaFields, allKeys);

		coordinate.addFilterToModel(model, getI18nContext());
		FormulaExecuteContext formulaContext = new FormulaExecuteContext();
		formulaContext.setMeta(metaToExport);
		formulaContext.setParams(pickParameters(additionalFilters));
		formulaContext.setI18nContext(getI18nContext());
		ExcelWriteContext excelContext = createExcelWriteContext(metaFields, dri);
		try {
			AbstractSegmentPageGetter segmentGetter = createSegmentPageGetter(dri);
			FormatTool formatTool = new FormatTool(false);

			for (int i = 0; i < segmentGetter.getTotalPages(); i++) {
				DataRowInfo currentPageDri = segmentGetter.toVisitPage(i, dri);
				List<List<Object>> dataSegment = fetchOneDataSegmentForLonger(model, metaToExport, currentPageDri, formulaContext, formatTool);
				writeDataSegmentToSheet(excelContext, dataSegment, metaFields, i, (int) segmentGetter.getRowsPerPage());
			}

			if (excelContext.workbook != null) {
				excelContext.workbook.write(outputStream);
			}
		} finally {
			if (excelContext.workbook != null) {
				excelContext.workbook.dispose();
				CloseUtil.close(excelContext.workbook);
			}
		}
	}

	public void exportDataDetailForSquare(SquareModel model, ChartCoordinate coordinate, IFile qingFile,
			String dataSourceCacheKey, DataRowInfo dri, Meta metaToExport, AdditionalFilters additionalFilters)
			throws AnalysisException {
		if (dataSourceCacheKey != null) {
			exportDataDetail(qingFile, dataSourceCacheKey, dri, metaToExport, additionalFilters);
			return;
		}

		try {
			qingFile.write(new IWriteCall() {
				public void call(OutputStream outputStream) throws IOException {
					try {
						convertDataDetailToExcelForSquare(outputStream, model, coordinate, dri, metaToExport, additionalFilters);
					} catch (UserStoppedException e) {
						throw new IOException(e);
					} catch (AnalysisException e) {
						throw new IOException(e);
					}
				}
			}, true);
		} catch (IOException e) {
			throw new ExportIOException(e);
		}
	}
	
	/**
	 * Merges the additional filters before any page is read and clears the marker after writing;
	 * otherwise it mirrors the longer export.
	 */
	private void convertDataDetailToExcelForSquare(OutputStream outputStream, SquareModel model, ChartCoordinate coordinate, DataRowInfo dri, Meta metaToExport,
			AdditionalFilters additionalFilters) throws IOException, AnalysisException {
		try {
			mergeAdditionalFiltersIntoSquareIfAny(model, additionalFilters);
			List<MetaField> metaFields = new ArrayList<MetaField>();
			Set<DSFieldKey> allKeys = new HashSet<DSFieldKey>();
			pickFieldsFromMeta(metaToExport, metaFields, allKeys);

			FormulaExecuteContext formulaContext = new FormulaExecuteContext();
			formulaContext.setMeta(metaToExport);
			formulaContext.setParams(pickParameters(additionalFilters));
			formulaContext.setI18nContext(getI18nContext());
			ExcelWriteContext excelContext = createExcelWriteContext(metaFields, dri);
			try {
				AbstractSegmentPageGetter segmentGetter = createSegmentPageGetter(dri);
				FormatTool formatTool = new FormatTool(false);

				for (int i = 0; i < segmentGetter.getTotalPages(); i++) {
					DataRowInfo currentPageDri = segmentGetter.toVisitPage(i, dri);
					List<List<Object>> dataSegment = fetchOneDataSegmentForSquare(model, coordinate, metaToExport, currentPageDri, formulaContext, formatTool, additionalFilters);
					writeDataSegmentToSheet(excelContext, dataSegment, metaFields, i, (int) segmentGetter.getRowsPerPage());
				}

				if (excelContext.workbook != null) {
					excelContext.workbook.write(outputStream);
				}
			} finally {
				if (excelContext.workbook != null) {
					excelContext.workbook.dispose();
					CloseUtil.close(excelContext.workbook);
				}
			}
		} finally {
			model.clearAdditionalFilterMergeMarker();// 必须进行清除,不可以影响原始model
		}
	}
	
	/**
	 * Per-export state shared across pages; workbook, sheet and dataFormat stay null when there
	 * are no pages.
	 */
	private static class ExcelWriteContext {
		SXSSFWorkbook workbook;
		Sheet sheet;
		DataFormat dataFormat;
		Map<String, XSSFCellStyle> dataFormatsCellStyleMap = new HashMap<String, XSSFCellStyle>();
		int rowHeight;
		ExcelNumberFormater excelNumberFormater;
		
		ExcelWriteContext(int rowHeight) {
			this.rowHeight = rowHeight;
		}
	}
	
	/**
	 * Creates the streaming workbook, sheet, data format and two header rows only when there is at
	 * least one page, sizing kept rows as 2000 cells divided by the column count.
	 */
	private ExcelWriteContext createExcelWriteContext(List<MetaField> metaFields, DataRowInfo dri) {
		int rowHeight = 24;
		int colWidth = 100;
		ExcelWriteContext context = new ExcelWriteContext(rowHeight);
		AbstractSegmentPageGetter segmentGetter = createSegmentPageGetter(dri);
		if (segmentGetter.getTotalPages() > 0) {
			// 控制打开excel内存过大
			int colNums = metaFields.size();
			int keepRows = DEFAULT_KEEP_CELLS / colNums;
			if (keepRows == 0) {
				keepRows = 1;
			}

			context.workbook = new SXSSFWorkbook(keepRows);

			context.sheet = context.workbook.createSheet(DEFAULT_SHEET_NAME);
			context.sheet.setRightToLeft(this.getI18nContext().getLanManager().isRTL());// 按当前语言设置从右到左显示

			// Excel格式
			context.dataFormat = context.workbook.createDataFormat();

			createSheetHead(context.workbook, context.sheet, metaFields, rowHeight, colWidth);
		}
		return context;
	}
	
	/**
	 * The continuous getter copies start and end at construction, and the discrete one keeps the
	 * original list, so later in-place page rewrites of dri do not change the paging.
	 */
	private AbstractSegmentPageGetter createSegmentPageGetter(DataRowInfo dri) {
		return dri.isContinuousRows() ? new ContinuousRowDataDetailSegmentPageGetter(dri) : new DiscreteRowDataDetailSegmentPageGetter(dri);
	}
	
	/**
	 * Called only inside page loops that run when pages exist, so the sheet is set by then. Row
	 * placement matches the cached export: 2 + segmentIndex*rowsPerPage for the first row of a
	 * page.
	 */
	private void writeDataSegmentToSheet(ExcelWriteContext excelContext, List<List<Object>> dataSegment,
			List<MetaField> metaFields, int segmentIndex, int rowsPerPage) throws UserStoppedException {
		// 填充
		for (int j = 1; j <= dataSegment.size(); j++) {
			List<Object> rowData = dataSegment.get(j - 1);
			Row row = excelContext.sheet.createRow(j + 1 + segmentIndex * rowsPerPage);// +1 跳过表头行
			row.setHeight((short) UnitUtil.pixelToTwip(excelContext.rowHeight));

			checkStoppedByUser();
			for (int k = 0; k < metaFields.size(); k++) {
				MetaField field = metaFields.get(k);
				Cell cell = row.createCell(k);
				// 设置格式
				DataType dataType = field.getDataType();
				Object value = rowData.get(k);
				String sValue = value == null ? "" : value.toString();// 为null的值转换为空字符串
				// 处理名称长度超过Excel规定长度时
				value = getSubName(sValue);
				if (value == null) {
					cell.setBlank();
				} else if (DataType.NUMBER == dataType) {
					writeNumberCell(excelContext, cell, field, sValue);
				} else {
					cell.setCellValue(sValue);
				}
			}
		}
	}

	/**
	 * Writes a parsed number and reuses one cached style per format string. Values that fail to
	 * parse are written as text with no style.
	 */
	private void writeNumberCell(ExcelWriteContext excelContext, Cell cell, MetaField field, String sValue) {
		try {
			double doubleValue = Double.parseDouble(sValue);
			cell.setCellValue(doubleValue);
			String formatString = field.getFormatString();
			if (StringUtils.isNotEmpty(formatString)) {
				XSSFCellStyle cellStyle = excelContext.dataFormatsCellStyleMap.get(formatString);
				if (cellStyle == null) {
					excelContext.excelNumberFormater = new ExcelNumberFormater(formatString);
					// 按格式串缓存单元格样式
					cellStyle = (XSSFCellStyle) excelContext.workbook.createCellStyle();
					cellStyle.setDataFormat(excelContext.dataFormat.getFormat(excelContext.excelNumberFormater.getUsableFormatString(doubleValue)));
					excelContext.dataFormatsCellStyleMap.put(formatString, cellStyle);
				}
				cell.setCellStyle(cellStyle);
			}
		} catch (NumberFormatException e) {
			cell.setCellValue(sValue);
		}
	}

	/**
	 * 将要输出的行按页拆分
	 *
	 */
	private static abstract class AbstractSegmentPageGetter {
		/**
		 * 5000 rows per page; the page count rounds up, so 12001 rows give 3 pages and 0 rows give
		 * none.
		 */
		private long _rowsPerPage = 5000;
		private long _totalPages;// 根据 总行 rowsPerPage 的大小计算得出分页页数
		
		public AbstractSegmentPageGetter(long rows) {
			_totalPages = rows % _rowsPerPage == 0 ? rows / _rowsPerPage : rows / _rowsPerPage + 1;
		}
		
		public long getTotalPages() {
			return _totalPages;
		}
		
		public long getRowsPerPage() {
			return _rowsPerPage;
		}

		/**
		 * Returns the same instance it rewrote, not a copy.
		 */
		public DataRowInfo toVisitPage(int pageIdx, DataRowInfo dri) {
			resetParam(dri, pageIdx, _rowsPerPage);
			return dri;
		}

		protected abstract void resetParam(DataRowInfo dri, int pageIdx, long rowsPerPage);
	}
	
	private static class ContinuousRowDataDetailSegmentPageGetter extends AbstractSegmentPageGetter {
		private long _start;
		private long _end;
		
		public ContinuousRowDataDetailSegmentPageGetter(DataRowInfo dri) {
			super(dri.getEnd() - dri.getStart() + 1);
			_start = dri.getStart();
			_end = dri.getEnd();
		}
		
		@Override
		protected void resetParam(DataRowInfo param, int pageIdx, long rowsPerPage) {
			// Page i covers start + i*5000 through start + (i+1)*5000 - 1, capped at the end: with
			// start 1 and end 12001, page 2 is 10001..12001.
			long currentStart = _start + pageIdx * rowsPerPage;// 当前页起始行号
			long currentEnd = _start + (pageIdx + 1) * rowsPerPage - 1;// 当前页结束行号
			param.setStart(currentStart);
			param.setEnd(currentEnd > _end ? _end : currentEnd);// 比较当前页结束行号与末行相比，做截取赋值
		}
	}
	
	private static class DiscreteRowDataDetailSegmentPageGetter extends AbstractSegmentPageGetter {
		private List<Long> _rowNums;
		public DiscreteRowDataDetailSegmentPageGetter(DataRowInfo dri) {
			super(dri.getRowNumbers().size());
			_rowNums = dri.getRowNumbers();
		}
		
		@Override
		protected void resetParam(DataRowInfo param, int pageIdx, long rowsPerPage) {
			// Page i takes list indices i*5000 up to (i+1)*5000, capped at the list size; the
			// subList is a view of the original list.
			int startIdx = (int) (pageIdx * rowsPerPage);
			int endIdx = (int) ((pageIdx + 1) * rowsPerPage);
			endIdx = endIdx > _rowNums.size() ? _rowNums.size() : endIdx;
			List<Long> rowNumsOnePage = _rowNums.subList(startIdx, endIdx);
			param.setRowNumbers(rowNumsOnePage);
		}
	}
	
	/**
	 * Holds the output rows, each a list of values in visible-field order.
	 */
	public static class DataDetailSegment {
		
		private List<List<Object>> dataSegment;
		
		public DataDetailSegment(List<List<Object>> dataSegment) {
			this.dataSegment = dataSegment;
		}
		
		public List<List<Object>> getDataSegment() {
			return dataSegment;
		}
		
		public void setDataSegment(List<List<Object>> dataSegment) {
			this.dataSegment = dataSegment;
		}
	}

	public static class CellExecutableValue extends ExecutableValue {
		private String complex;
		
		private transient List<ExecutableValue> _parsed;
		
		/**
		 * Decodes the complex string each time it is called and keeps the result in _parsed.
		 * getComplexValues returns null until this has returned true, and transient keeps the
		 * parsed list out of Java serialization.
		 */
		public boolean hasComplex() {
			if (complex != null) {
				_parsed = ExecutableValueCoder.decodeComplexValue(complex);
				return true;
			}
			return false;
		}
		
		public List<ExecutableValue> getComplexValues() {
			return _parsed;
		}
	}

	/**
	 * 按照导出格式处理数据
	 * @param value
	 * @param metaField
	 * @param formatTool
	 * @return
	 */
	private static Object serializeCellData(Object value, MetaField metaField, FormatTool formatTool) {
		if (value == null) {
			return null;
		}
		
		DataType dataType = metaField.getDataType();
		// 输出格式仅处理日期和数字
		// 其他数据类型都直接输出原始数据
		switch(dataType) {
		case DATE:
			if (value instanceof Long) {
				return formatTool.formatDate((Long)value);
			} else if (value instanceof Calendar) {
				return formatTool.formatDate((Calendar)value);
			}
			break;
		case NUMBER:
			if (value instanceof BigDecimal) {
				return formatTool.formatNumber((BigDecimal)value, metaField.getFormatString());
			}
			break;
		default:
			// do nothing
		}
		return value;
	}
	
	/**
	 * 日期和数字的格式化工具
	 * 
	 */
	private static class FormatTool {
		/**
		 * Formatters are created lazily and number formatters are cached per format string. With
		 * _formatNumber false, or with no format string, a number becomes toPlainString, so 1E+3
		 * yields "1000" without an exponent.
		 */
		private Map<String, NumberFormater> _numberFormater = new HashMap<String, NumberFormater>();
		private SimpleDateFormatTool _simpleDateFormater;
		private QingDateFormatTool _qingDateFormater;
		private boolean _formatNumber;
		
		public FormatTool(boolean formatNumber) {
			_formatNumber = formatNumber;
		}
		
		private SimpleDateFormatTool getSimpleDateFormatTool() {
			if (_simpleDateFormater == null) {
				_simpleDateFormater = new SimpleDateFormatTool();
			}
			return _simpleDateFormater;
		}
		
		private QingDateFormatTool getQingDateFormatTool() {
			if (_qingDateFormater == null) {
				_qingDateFormater = new QingDateFormatTool();
			}
			return _qingDateFormater;
		}
		
		private NumberFormater getNumberFormater(String formatString) {
			NumberFormater formater = _numberFormater.get(formatString);
			if (formater == null) {
				formater = new NumberFormater();
				formater.setFormatString(formatString);
				_numberFormater.put(formatString, formater);
			}
			return formater;
		}
		
		public String formatNumber(BigDecimal value, String formatString) {
			if (_formatNumber && formatString != null) {
				return getNumberFormater(formatString).format(value);
			}
			return value.toPlainString();
		}
		
		public String formatDate(long value) {
			return getSimpleDateFormatTool().formatYmdHms(value);
		}
		
		public String formatDate(Calendar value) {
			return getQingDateFormatTool().formatYmdHms(value);
		}
	}
	
	
	/**
	 * Forwards every call to the wrapped visitor unchanged.
	 */
	private static class DetailDataSourceVisitor implements IDataSourceVisitor {
		private IDataSourceVisitor dataSourceVisitor;
		public DetailDataSourceVisitor(IDataSourceVisitor dataSourceVisitor) {
			this.dataSourceVisitor = dataSourceVisitor;
		}
		public IDataIterator iterator() throws AbstractDataSourceException {
			return dataSourceVisitor.iterator();
		}
		
		public void collectDistinctValue(IDistinctValueCollecter valueCollecter, List<DSFieldKey> fields,
				Set<IPushdownFilter> filters) throws AbstractDataSourceException, InterruptedException {
			dataSourceVisitor.collectDistinctValue(valueCollecter, fields, filters);
		}


		public Calendar[] getDateScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
			return dataSourceVisitor.getDateScope(field);
		}


		public BigDecimal[] getNumberScope(DSFieldKey field) throws AbstractDataSourceException, InterruptedException {
			return dataSourceVisitor.getNumberScope(field);
		}

		@Override
		public DSMeta getMeta() {
			return dataSourceVisitor.getMeta();
		}
		
		@Override
		public SepcialSourceType getSepcialSourceType() {
			return dataSourceVisitor.getSepcialSourceType();
		}
	}


}
