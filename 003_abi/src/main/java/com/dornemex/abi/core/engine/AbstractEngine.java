/*
 * An abstract aggregation engine that turns source rows into a main Cuboid of aggregated measure
 * cells, keyed by combinations of dimension members, and then derives subtotal and grand-total
 * sub-cuboids from it. Callers configure it through setters and then call work(). work() runs
 * traversal through the CalculationStrategy. traversalDataInMemory installs the inner DataCounter,
 * which filters each row, builds its CompositeKey and appends measure values to that key's
 * aggregators. After traversal, work() runs post-aggregation formulas, cube filters,
 * prepared-value gathering, subtotals and with-total formulas, in that fixed order. Subclasses
 * supply the runtime-filter model visitor, the filter fields and the row/column layout used for
 * subtotals. Results are read back through the IEngineOutput getters.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.common.grammar.AbstractExecuteContext;
import com.dornemex.abi.common.grammar.exception.ExecuteException;
import com.dornemex.abi.common.grammar.expr.IExpr;
import com.dornemex.abi.common.grammar.expr.RefExpr;
import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.common.i18n.util.CalendarUtil;
import com.dornemex.abi.common.i18n.util.DateAsNumber1900;
import com.dornemex.abi.core.condition.ConditionalStyleCard;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter.IModelVisitor;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter.IRuntimePushdownFilter;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer.AbstractPreparedValueGainer;
import com.dornemex.abi.core.engine.conditional.ConditionalStyleCompiler;
import com.dornemex.abi.core.engine.date.DateDimensionMemberConfirmer;
import com.dornemex.abi.core.engine.func.Param;
import com.dornemex.abi.core.engine.pushdown.AggregatingCapability;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategy;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.EnvCeilingException;
import com.dornemex.abi.core.exception.FormulaExecutingException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.Aggregation;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.DataDetailPagination;
import com.dornemex.abi.core.model.analysis.common.param.Parameters;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.analysis.square.chart.Table;
import com.dornemex.abi.core.model.meta.DataType;
import com.dornemex.abi.core.model.meta.Elimination;
import com.dornemex.abi.core.model.meta.MetaField;
import com.dornemex.abi.monitor.ICorrespondent;
import com.dornemex.abi.monitor.heapsize.OccupyByte;
import com.dornemex.abi.util.LogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 此类及其子类的命名会有点混乱，这儿统一说明一下：
 * Dimension意味着维度，
 * Member意味着维度的一个取值，
 * CompositeDimension意味着多个维度的组合值，
 * SubCuboid现在统一代指某个维度组合的计算结果（以cube形式展示），
 */
public abstract class AbstractEngine implements IEngineOutput {
	public static final int RESERVED_MEMORY = 8192;

	private IQingModel _model;
	/**
	 * One getter per dimension field, in the same order as _dimensionFields. The list is rebuilt
	 * whenever setDimensionFields is called.
	 */
	private List<AbstractDataGetter> _dimensionDataGetters;
	/**
	 * One getter per measure field, in the same order as _measureFields. It is built only after
	 * setMeasureFields has rewritten the aggregations of calculated fields.
	 */
	private List<AbstractDataGetter> _measureDataGetters;
	protected List<AnalyticalField> _dimensionFields;
	protected List<AnalyticalField> _measureFields;
	protected List<AnalyticalField> _additionalFields;
	/**
	 * Recreated by each work() call. Each dimension key holds an Aggregator array indexed in the
	 * same order as _measureFields.
	 */
	protected Cuboid _cuboid;
	/**
	 * Assigned a fresh map at the start of subtotal(), so it stays null until a work() run reaches
	 * that step. A run with a data-detail intercepter returns before that step.
	 */
	private Map<SubCuboidKey, Cuboid> _subCuboids;

	private DataSourceTraversal _dataSourceTraversal;
	/**
	 * Lazily filled by DataCounter.getDataProcessor, so each date field gets one processor that is
	 * reused for every row.
	 */
	private Map<AnalyticalField, IDataProcesser> _dataProcesserMap = new HashMap<AnalyticalField, IDataProcesser>();
	private AggregatingCapability _aggregatingCapability;
	private CalculationStrategy _calculationStrategy;
	/**
	 * Shared by every data getter. DataCounter binds each row into it before calling any getter,
	 * so formula getters always read the current row.
	 */
	private FormulaExecuteContext _formulaExecuteContext = new FormulaExecuteContext();
	private CalculatingFieldAggregationSupporter _calculatingFieldAggregationSupporter;
	private CalculatingFieldWithTotalSupporter _calculatingFieldWithTotalSupporter;
	private boolean _skipDimensionSubtotal = false;
	private EliminationProcessor _eliminationProcessor;

	private List<AbstractRuntimeDsFilter> _dsFilters;
	protected List<AbstractRuntimeFilter.IRuntimePushdownFilter> _pushdownFilters;
	protected List<AbstractPreparedValueGainer> _dsFilterPreparedValueGainers;
	private List<AbstractPreparedValueGainer> _cubeFilterPreparedValueGainers;
	private List<AbstractPreparedValueGainer> _relativedFilterPreparedValueGainers;

	/**
	 * When set, the runtime-filter visitor is built with cube interline calculation ignored, and
	 * work() stops right after traversal.
	 */
	protected IDataDetailIntercepter _dataDetailIntercepter;
	
	private II18nContext _i18nContext;
	private ICorrespondent _correspondent;
	/**
	 * Computed in work() as the cuboid's heap size per cell plus one string per dimension member.
	 * It is multiplied by cell counts for every memory request sent to the correspondent.
	 */
	private long _estimateHeapSizePerCell;

	public void setI18nContext(II18nContext i18nCtx) {
		_i18nContext = i18nCtx;
	}

	public void setCorrespondent(ICorrespondent correspondent) {
		_correspondent = correspondent;
	}

	/**
	 * Must run before setDimensionFields and setMeasureFields, because both read _model.getMeta().
	 * The i18n context and the data-detail intercepter are read here, so setI18nContext and
	 * setDataDetailIntercepter must be called first for them to reach the filters and the formula
	 * context.
	 */
	protected void setAnalyticalModel(IQingModel model) {
		_model = model;

		IModelVisitor modelVisitor = createModelVisitorForRuntimeFilter();
		_dsFilters = AbstractRuntimeFilter.createRuntimeDsFilters(modelVisitor);
		_pushdownFilters = AbstractRuntimeFilter
				.createRuntimePushdownFilters(modelVisitor);
		_formulaExecuteContext.setModel(_model);
		_formulaExecuteContext.setI18nContext(_i18nContext);
	}

	public IModelVisitor createModelVisitorForRuntimeFilter() {
		// A data-detail run never aggregates the cube, so the visitor is told to ignore cube
		// interline calculation.
		boolean isIgnoredCubeInterlineCalculation = (_dataDetailIntercepter != null);
		return createModelVisitorForRuntimeFilter(isIgnoredCubeInterlineCalculation);
	}

	protected abstract IModelVisitor createModelVisitorForRuntimeFilter(
			boolean isIgnoredCubeInterlineCalculation);

	protected abstract List<AnalyticalField> getFilterFields();
	protected abstract ISubtotalDependance createSubtotalDependance();

	/**
	 * Needs the model to be set already. Call it before setMeasureFields, whose aggregation
	 * supporter captures _dimensionFields.
	 */
	public void setDimensionFields(List<AnalyticalField> dimensionFields) {
		_dimensionFields = dimensionFields;

		_dimensionDataGetters = new ArrayList<AbstractDataGetter>(
				dimensionFields.size());
		for (int i = 0; i < dimensionFields.size(); i++) {
			AnalyticalField field = dimensionFields.get(i);
			_dimensionDataGetters.add(AbstractDataGetter.create(field,
					_formulaExecuteContext, _model.getMeta()));
		}
	}

	public void setSkipDimensionSubtotal(boolean skipDimensionSubtotal) {
		_skipDimensionSubtotal = skipDimensionSubtotal;
	}
	
	public boolean isSkipDimensionSubtotal() {
		return _skipDimensionSubtotal;
	}

	
	/**
	 * Works in three passes over the same list, re-reading its size before each one. First,
	 * with-total calculated fields are forced to AGG and given assistants. Second,
	 * aggregation-calculated fields are forced to AGG and have their aggregation replaced. Third,
	 * getters are built, so they see the final aggregation of every field.
	 */
	public void setMeasureFields(List<AnalyticalField> measureFields) {
		_measureFields = measureFields;

		int c = measureFields.size();
		for (int i = 0; i < c; i++) {
			AnalyticalField field = measureFields.get(i);
			MetaField mf = field.getMetaField();
			if (CalculatingFieldWithTotalSupporter.isMyTarget(mf)) {
				field.setAggregation(Aggregation.AGG);

				if (_calculatingFieldWithTotalSupporter == null) {
					ISubtotalDependance sd = createSubtotalDependance();
					// With no subtotal layout, the break ends this whole pass. The current field
					// keeps AGG, but no with-total supporter is created and later fields are not
					// examined here.
					if (sd == null) {
						break;
					}

					_calculatingFieldWithTotalSupporter = new CalculatingFieldWithTotalSupporter();
					_calculatingFieldWithTotalSupporter.setContext(_i18nContext, _model.getMeta(),
							_measureFields, sd);
				}
				_calculatingFieldWithTotalSupporter.deriveAssistants(field, i);
			}
		}

		int c1 = measureFields.size();
		for (int i = 0; i < c1; i++) {
			AnalyticalField field = measureFields.get(i);
			MetaField mf = field.getMetaField();
			if (CalculatingFieldAggregationSupporter.isMyTarget(mf)) {
				field.setAggregation(Aggregation.AGG);

				// Created once, on the first targeted field, with the measure and dimension lists
				// as they are now.
				if (_calculatingFieldAggregationSupporter == null) {
					_calculatingFieldAggregationSupporter = new CalculatingFieldAggregationSupporter();
					_calculatingFieldAggregationSupporter.setContext(
					        _i18nContext,
							_model.getMeta(), _measureFields,
							_dimensionFields);
				}
				_calculatingFieldAggregationSupporter
						.replaceAggregation(field, i);
			}
		}

		_measureDataGetters = new ArrayList<AbstractDataGetter>(
				measureFields.size());
		for (int i = 0; i < measureFields.size(); i++) {
			AnalyticalField field = measureFields.get(i);
			_measureDataGetters.add(AbstractDataGetter.create(field,
					_formulaExecuteContext, _model.getMeta()));
		}
	}

	/**
	 * The list stays null until the first call. traversalDataInMemory passes it to classifyFields
	 * either way.
	 */
	public void addAdditionalFields(Collection<AnalyticalField> fields) {
		if (_additionalFields == null) {
			_additionalFields = new ArrayList<AnalyticalField>();
		}
		_additionalFields.addAll(fields);
	}

	public void setDataSourceTraversal(DataSourceTraversal dataSourceTraversal) {
		_dataSourceTraversal = dataSourceTraversal;
	}

	public void setAggregatingCapability(
			AggregatingCapability aggregatingCapability) {
		_aggregatingCapability = aggregatingCapability;
	}

	public void setCalculationStrategy(CalculationStrategy calculationStrategy) {
		_calculationStrategy = calculationStrategy;
	}

	public CalculationStrategy getCalculationStrategy() {
		return _calculationStrategy;
	}

	/**
	 * Splits the gainers by isAggregation. Aggregation gainers run against the filled cuboid in
	 * work(). All others run on every raw row in DataCounter. Both lists are reset first, and a
	 * list is created only when it gets a gainer, so null means none of that kind, including for
	 * null input.
	 */
	public void setFilterPreparedValueGainer(
			List<AbstractPreparedValueGainer> filterPreparedValueGainers) {
		_dsFilterPreparedValueGainers = null;
		_cubeFilterPreparedValueGainers = null;
		if (filterPreparedValueGainers == null) {
			return;
		}

		for (AbstractPreparedValueGainer gainer : filterPreparedValueGainers) {
			if (gainer.isAggregation()) {
				if (_cubeFilterPreparedValueGainers == null) {
					_cubeFilterPreparedValueGainers = new ArrayList<AbstractPreparedValueGainer>();
				}
				_cubeFilterPreparedValueGainers.add(gainer);
			} else {
				if (_dsFilterPreparedValueGainers == null) {
					_dsFilterPreparedValueGainers = new ArrayList<AbstractPreparedValueGainer>();
				}
				_dsFilterPreparedValueGainers.add(gainer);
			}
		}
	}

	/**
	 * Stored as given. These gainers run in work() after cubeFilter, so they see only the keys
	 * that survived filtering.
	 */
	public void setRelativedFilterPreparedValueGainer(
			List<AbstractPreparedValueGainer> filterPreparedValueGainers) {
		_relativedFilterPreparedValueGainers = filterPreparedValueGainers;
	}
	
	public void setDataDetailIntercepter(IDataDetailIntercepter intercepter) {
		_dataDetailIntercepter = intercepter;
	}

	/**
	 * The step order matters. Formulas over aggregated values need filled cells. Cube gainers read
	 * the cuboid before cubeFilter removes keys. Subtotals are built from the filtered cells.
	 * With-total formulas need the sub-cuboids that subtotal() creates.
	 */
	public void work() throws AnalysisException {
		_cuboid = new Cuboid();
		_cuboid.setDimensionFields(_dimensionFields);
		_cuboid.setMeasureFields(_measureFields);

		// Example: a cell size of 100 bytes with 3 dimensions gives 100 + 3 × OccupyByte.STRING
		// bytes per cell.
		_estimateHeapSizePerCell = _cuboid.getHeapSizePerCell() + OccupyByte.STRING * _dimensionFields.size();
		
		traversalData();
		// The elimination processor is needed only while rows are read, so it is released as soon
		// as traversal ends.
		if (_eliminationProcessor != null) {
          _eliminationProcessor.release();
		}
		// Data-detail runs skip every post-aggregation step, so _subCuboids is not assigned on
		// this path.
		if (_dataDetailIntercepter != null) {
			return;
		}
		
		if (_calculatingFieldAggregationSupporter != null) {
			_calculatingFieldAggregationSupporter.struggle(_cuboid);
		}
		aggregationCalculating(_cuboid, false);
		
		checkUserStop();
		// These gainers read the cuboid before cubeFilter runs, so they see keys that the filters
		// then remove.
		gainFilterPreparedValue(_cubeFilterPreparedValueGainers);

		checkUserStop();
		cubeFilter();
		
		checkUserStop();
		gainFilterPreparedValue(_relativedFilterPreparedValueGainers);

      	checkUserStop();
      	subtotal();

      	checkUserStop();
      	withTotalCalculating();
      	checkUserStop();
	}

	/**
	 * Does nothing without a correspondent. Otherwise any UserStoppedException coming from it
	 * propagates out of work(), and a progress message is sent at each checkpoint.
	 */
	private void checkUserStop() throws UserStoppedException{
		if (_correspondent != null) {
			_correspondent.checkStoppedByUser();
			_correspondent.sendProgressOfCubeEngine();
		}
	} 
	
	protected void traversalData() throws AnalysisException {
		traversalData(null);
	}

	/**
	 * Fields are classified by role: FALSE for dimensions and additional fields, TRUE for
	 * measures, null for filter fields. Recognition then runs, eliminations and pre-aggregation
	 * are set up, and finally the source is traversed with both sets of pushdown filters.
	 */
	public void traversalDataInMemory(List<IRuntimePushdownFilter> moreFilters)
			throws AnalysisException {
		MetaRecognizer recognizer = _dataSourceTraversal.getMetaRecognizer();
		recognizer.classifyFields(_dimensionFields, Boolean.FALSE);
		recognizer.classifyFields(_measureFields, Boolean.TRUE);
		recognizer.classifyFields(getFilterFields(), null);
		recognizer.classifyFields(_additionalFields, Boolean.FALSE);
		if (_model.getMeta().isEliminationsImportant()) {
			recognizer.appointEliminations(_model.getMeta().getEliminations());
		}
		recognizer.recognizing();

		Set<Elimination> eliminations = recognizer.getEliminations();
		if (eliminations != null && !eliminations.isEmpty()) {
			// Recognized eliminations are written back to the model meta as a list. The processor
			// is created only when at least one elimination exists.
			_model.getMeta().setEliminations(new ArrayList<Elimination>(eliminations));
			_eliminationProcessor = new EliminationProcessor();
			// The processor asks the recognizer whether a set of id fields are all one-to-one.
			_eliminationProcessor.hookLowerMetaChecker(new EliminationProcessor.ILowerMetaChecker() {
				@Override
				public boolean isAllOneToOne(Set<String> idFields) {
					return recognizer.isAllOneToOne(idFields);
				}
			});
			_eliminationProcessor.prepare(_model.getMeta(), _dimensionFields, _measureFields);
		}

		if (_model.getMeta().isPreAggOfSrcMode()) {
			_dataSourceTraversal.appointDimensions(_dimensionFields);
		}

		DataCounter dataCounter = new DataCounter();
		// The local counter is installed only when the traversal has no counter yet. An existing
		// counter is kept.
		if (!_dataSourceTraversal.isDataCounterExist()) {
			_dataSourceTraversal.setDataCounter(dataCounter);
		}

		_dataSourceTraversal.addPushdownFilters(_pushdownFilters);
		// moreFilters is null when traversal starts from traversalData().
		_dataSourceTraversal.addPushdownFilters(moreFilters);

		_dataSourceTraversal.traversal();

		if (_correspondent != null) {
			_correspondent.sendProgressOfVisitingData(dataCounter
					.getVisitedRows());
		}
	}

	public EliminationProcessor getEliminationProcessor() {
		return _eliminationProcessor;
	}

	/**
	 * Delegates entirely to the calculation strategy, so setCalculationStrategy must be called
	 * before work().
	 */
	public void traversalData(List<IRuntimePushdownFilter> moreFilters)
			throws AnalysisException {
		_calculationStrategy.traversalData(moreFilters);
	}

	/**
	 * For every key in the given cuboid, computes each targeted measure from the already
	 * aggregated cell and appends the result to the aggregator at the same index. A formula error
	 * is logged at debug level and null is appended instead, so every targeted cell still receives
	 * one value. isSubtotal selects which target set the supporter returns.
	 */
	private void aggregationCalculating(Cuboid cuboid, boolean isSubtotal) {
		if (_calculatingFieldAggregationSupporter == null) {
			return;
		}

		Integer[] targetFieldsIndex = _calculatingFieldAggregationSupporter
				.getTargetMeasureFieldsIndex(isSubtotal);
		if (targetFieldsIndex.length == 0) {
			return;
		}

		Iterator<CompositeKey> it = cuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey key = it.next();
			Aggregator[] aggregators = cuboid.getCellAggregators(key);

			for (int idx : targetFieldsIndex) {
				Object value = null;
				try {
					value = _calculatingFieldAggregationSupporter
							.calculateAfterAggregated(idx, key, cuboid);
				} catch (FormulaExecutingException ex) {
					LogUtil.debug("Execute formula error.", ex);
				}
				aggregators[idx].append(value);
			}
		}
	}

	/**
	 * Processes the main cuboid with a null tag, then every sub-cuboid with its own dimension tag.
	 * This relies on subtotal() having assigned _subCuboids.
	 */
	private void withTotalCalculating() {
		withTotalCalculating(_cuboid, null);

		Iterator<Map.Entry<SubCuboidKey, Cuboid>> it = _subCuboids.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<SubCuboidKey, Cuboid> item = it.next();
			SubCuboidKey key = item.getKey();
			Cuboid subCuboid = item.getValue();
			withTotalCalculating(subCuboid, key.getDimTag());
		}
	}

	/**
	 * Every call gets the main cuboid and all sub-cuboids, so each with-total value can be
	 * computed from totals at any level. It returns at once when no with-total supporter exists or
	 * it targets no measure.
	 */
	private void withTotalCalculating(Cuboid currentCuboid,
			boolean[] currnetCuboidTag) {
		if (_calculatingFieldWithTotalSupporter == null) {
			return;
		}

		Integer[] targetFieldsIndex = _calculatingFieldWithTotalSupporter
				.getTargetMeasureFieldsIndex();
		if (targetFieldsIndex.length == 0) {
			return;
		}

		Iterator<CompositeKey> it = currentCuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey key = it.next();
			Aggregator[] aggregators = currentCuboid.getCellAggregators(key);

			for (int idx : targetFieldsIndex) {
				Object value = null;
				try {
					value = _calculatingFieldWithTotalSupporter
							.calculateAfterSubtotal(idx, key, currentCuboid,
									currnetCuboidTag, _cuboid, _subCuboids);
				} catch (FormulaExecutingException ex) {
					LogUtil.debug("Execute formula error.", ex);
				}
				aggregators[idx].append(value);
			}
		}
	}

	@Override
	public Cuboid getCuboid() {
		return _cuboid;
	}

	@Override
	public Collection<SubCuboidKey> getSubCuboidTags() {
		return _subCuboids.keySet();
	}

	@Override
	public Cuboid getSubCuboid(SubCuboidKey dimensionTag) {
		return _subCuboids.get(dimensionTag);
	}

	/**
	 * This base version never matches.
	 */
	@Override
	public boolean searchPcdAsParent(int dimensionIdx,
			ParentChildDimensionMember member) {
		return false;
	}

	/**
	 * Builds sub-cuboids on a grid. Rows are row-axis tags and columns are column-axis tags; slot
	 * i+1, j+1 holds the result for row tag i and column tag j. Index -1 stands for an axis with
	 * no tags. Slots with i and j both at most 0 reuse the main cuboid. Other slots in the first
	 * column aggregate from the slot above, and the rest aggregate from the slot to their left.
	 * Each sub-cuboid is thus derived from a finer one rather than from raw rows.
	 */
	private void subtotal() throws AnalysisException {
		_subCuboids = new HashMap<SubCuboidKey, Cuboid>();

		ISubtotalDependance sd = createSubtotalDependance();
		if (sd == null) {
			return;
		}

		boolean[] rowsRequest = (_calculatingFieldWithTotalSupporter == null) ? null
				: _calculatingFieldWithTotalSupporter
						.getVerticalCalculatingRequest();
		boolean[] colsRequest = (_calculatingFieldWithTotalSupporter == null) ? null
				: _calculatingFieldWithTotalSupporter
						.getHorizontalCalculatingRequest();

		List<AnalyticalField> rowDimensionFields = sd.getRowDimensionFields();
		List<AnalyticalField> columnDimensionFields = sd
				.getColumnDimensionFields();

		SubtotalRequestPlan subtotalRequestPlan = collectSubtotalRequestPlan(
				rowDimensionFields, columnDimensionFields);
		boolean needsAxisGrandTotalCuboids = needsGrandTotalAxisSubCuboids(sd,
				rowDimensionFields, columnDimensionFields);
		// With subtotals skipped, no with-total formulas, no hidden requests and no axis grand
		// totals, there is nothing to build, and _subCuboids stays an empty map.
		if (_skipDimensionSubtotal && _calculatingFieldWithTotalSupporter == null
				&& !subtotalRequestPlan.hasHiddenSubtotalRequest()
				&& !needsAxisGrandTotalCuboids) {
			return;
		}

		int rowDimCount = rowDimensionFields.size();
		int colDimCount = columnDimensionFields.size();

		// 行、列方向各自的小计标记
		List<SubCuboidKey> rowTags = makeSubCuboidDimensionTag(
				rowDimensionFields, sd.isColumnGrandTotal(), rowsRequest,
				subtotalRequestPlan.getRowHiddenSubtotalRequest());
		List<SubCuboidKey> colTags = makeSubCuboidDimensionTag(
				columnDimensionFields, sd.isRowGrandTotal(), colsRequest,
				subtotalRequestPlan.getColumnHiddenSubtotalRequest());

		int rowTagSize = rowTags.size();
		int colTagSize = colTags.size();
		Cuboid[][] matrix = new Cuboid[rowTagSize + 1][];

		long bytes = 0;
		// Tag 0 is always generated for an axis with fields, and it keeps every field. An axis
		// without tags therefore has no fields, so the -1 pass with an empty tag copies nothing.
		for (int i = (rowTagSize == 0) ? -1 : 0; i < rowTagSize; i++) {
			// 逐列进行计算
			matrix[i + 1] = new Cuboid[colTagSize + 1]; // +1是因为行首列和列首行

			boolean[] rowTag = (i == -1) ? new boolean[0] : rowTags.get(i)
					.getDimTag();
			boolean visibleForRowTag = (i == -1) ? true : rowTags.get(i)
					.isVisible();
			for (int j = (colTagSize == 0) ? -1 : 0; j < colTagSize; j++) {
				if (i > 0 || j > 0) { //为非总计行/列第一列/首行分配小计子 Cuboid(包括总计子 Cuboid)                  
					boolean[] colTag = (j == -1) ? new boolean[0] : colTags.get(j).getDimTag();
					boolean visibleForColTag = (j == -1) ? true : colTags.get(j).isVisible();

					// Only the last cell, where both axis tags are the final ones, is skipped when
					// either tag is invisible. Its slot stays null, and no later cell uses it as a
					// parent.
					if (i > 0 && j > 0 && i == rowTagSize - 1
							&& j == colTagSize - 1) {
						if (!visibleForRowTag || !visibleForColTag) { //决定 RGT/CGT 子 Cuboid 是否需要丢弃
							continue;
						}
					}

					// The combined tag lists the row flags first, then the column flags. Example:
					// row tag [T,F] and column tag [F] give [T,F,F].
					boolean[] dimTag = new boolean[rowDimCount + colDimCount]; 
					System.arraycopy(rowTag, 0, dimTag, 0, rowDimCount);
					System.arraycopy(colTag, 0, dimTag, rowDimCount,colDimCount);

					// 首列取上一行的 Cuboid 作为父 Cuboid，其余取同一行前一列的 Cuboid
					Cuboid parent = (j <= 0) ? matrix[i][j + 1]  : matrix[i + 1][j];
                                        
					SubCuboidCalculater scc = new SubCuboidCalculater();
					scc.setDimensionTag(dimTag);
					scc.setParentCuboid(parent);
					Cuboid sub = scc.makeSubCuboid();
					
					// The strategy fills the new cuboid from its parent after makeSubCuboid has
					// created it. Subtotal-level formulas then run on the filled cells.
					_calculationStrategy.execSubtotal(scc);
					aggregationCalculating(sub, true);
					
					matrix[i + 1][j + 1] = sub;
					boolean visible = visibleForRowTag && visibleForColTag;

					putSubCuboidMergeVisible(dimTag, visible, sub);

					// Memory is summed across all sub-cuboids and requested once, under key 2,
					// after the grid is done.
					bytes += _estimateHeapSizePerCell * sub.getCellCount();
				} else { // i、j 均不大于 0 时直接使用主 Cuboid
					matrix[i + 1][j + 1] = _cuboid;
				}
			}
		}

		if (_correspondent != null) {
			_correspondent.applyForMemory(2, bytes);
		}

		// Runs after the grid, so tags the grid already produced are not computed a second time.
		generateExplicitHiddenSubCuboids(subtotalRequestPlan.getExplicitHiddenSubtotalDimTags());
	}

	/**
	 * True when a grand total is requested on an axis that actually has fields. The row-field
	 * count is paired with the column-grand-total flag, as in subtotal().
	 */
	private boolean needsGrandTotalAxisSubCuboids(ISubtotalDependance subtotalDependance,List<AnalyticalField> rowDimensionFields,List<AnalyticalField> columnDimensionFields ) {
		if (subtotalDependance == null) {
			return false;
		}
		int rowDimCount = rowDimensionFields.size();
		int colDimCount = columnDimensionFields.size();
		return (subtotalDependance.isColumnGrandTotal() && rowDimCount > 0)|| (subtotalDependance.isRowGrandTotal() && colDimCount > 0);
	}
 
	/**
	 * Keys are compared by tag contents, so only one entry exists per tag. When a tag is stored
	 * twice, the new cuboid replaces the old one, and visibility is ORed. Example: an existing
	 * hidden [T,F] key merged with a visible one becomes visible, and a visible key stays visible.
	 */
	private void putSubCuboidMergeVisible(boolean[] dimTag, boolean visible,Cuboid sub) {
		Iterator<Map.Entry<SubCuboidKey, Cuboid>> mergeIt = _subCuboids.entrySet().iterator();//确保_subCuboids中key唯一，加入的时候if存在就merge
		while (mergeIt.hasNext()) {
			Map.Entry<SubCuboidKey, Cuboid> entry = mergeIt.next();
			if (Arrays.equals(entry.getKey().getDimTag(), dimTag)) {
				visible = entry.getKey().isVisible() || visible;
				mergeIt.remove();
				break;
			}
		}
		_subCuboids.put(new SubCuboidKey(dimTag, visible), sub);
	}

	// 轴向单行或单列的汇总行
	private List<SubCuboidKey> makeSubCuboidDimensionTag(List<AnalyticalField> dimFields, boolean hasGrandTotal, boolean[] calculatingRequest, boolean[] hiddenSubtotalRequest) {
		List<SubCuboidKey> tags = new ArrayList<SubCuboidKey>();

		int fieldCount = dimFields.size();
		if (fieldCount > 0) {
			for (int i = 0; i <= fieldCount; i++) {
				// 从最后一个字段开始判断是否需要小计
				boolean visible = (i == 0)|| !_skipDimensionSubtotal|| (i == fieldCount && hasGrandTotal);// 排除非强制小计的情况
				if (0 < i && i < fieldCount && visible) {
					AnalyticalField preField = dimFields.get(fieldCount - 1- i);
					visible = preField.isShowSubtotal(); // 多层维度且根据上级维度判断是否需要显示小计
				} else if (i == fieldCount && visible) {
					visible = hasGrandTotal;
				}
				

				if (visible || (calculatingRequest != null && calculatingRequest[i])|| (hiddenSubtotalRequest != null && hiddenSubtotalRequest[i])) {
					// 显性需要显示小计的维度，或被标记的隐性需要显示小计的维度，需要生成SubCuboidDimensionTag
					boolean[] tag = new boolean[fieldCount];
					for (int j = 0; j < fieldCount; j++) {
						tag[j] = (fieldCount > i + j);
					}
					tags.add(new SubCuboidKey(tag, visible));
				}
			}
		}
		return tags;
	}

	/**
	 * Filters run one after another over the main cuboid, and keys are removed through the
	 * iterator, so each filter sees only the keys the previous ones kept. An aggregated-value
	 * filter checks the value of the first measure it targets. It throws AnalysisException when no
	 * measure field matches.
	 */
	private void cubeFilter() throws AnalysisException { // 包括度量字段的筛选和维度成员的筛选
		IModelVisitor modelVisitor = createModelVisitorForRuntimeFilter();
		List<AbstractRuntimeCubeFilter> filters = AbstractRuntimeFilter
				.createRuntimeCubeFilters(modelVisitor, _cuboid);

		for (int i = 0; i < filters.size(); i++) {
			AbstractRuntimeCubeFilter filter = filters.get(i);
			if (filter instanceof AggregatedValueRuntimeFilter) {
				AggregatedValueRuntimeFilter aggFilter = (AggregatedValueRuntimeFilter) filter;
				AnalyticalField aggregatedField = null;
				int aggreadedIndex = -1;
				for (int k = 0; k < _measureFields.size(); k++) {
					AnalyticalField aggrField = _measureFields.get(k);
					if (aggFilter.isTargetField(aggrField)) {
						aggregatedField = aggrField;
						aggreadedIndex = k;
						break;
					}
				}
				if (aggregatedField == null) {
					throw new AnalysisException(new RuntimeException(
							"Invalid filter"), -1);
				}

				Iterator<CompositeKey> it = _cuboid.createDimensionKeyIterator();
				while (it.hasNext()) {
					CompositeKey key = it.next();
					Aggregator[] aggrs = _cuboid.getCellAggregators(key);
					Aggregator aggregator = aggrs[aggreadedIndex];
					Object aggregatedValue = aggregator.getValue();
					if (!aggFilter.isAccepted(aggregatedValue)) {
						it.remove();
					}
				}
			} else if (filter instanceof MemberRuntimeFilter) {
				MemberRuntimeFilter memberFilter = (MemberRuntimeFilter) filter;
				Iterator<CompositeKey> it = _cuboid.createDimensionKeyIterator();
				while (it.hasNext()) {
					CompositeKey key = it.next();
					if (!memberFilter.isAccepted(key)) {
						it.remove();
					}
				}
			}
		}

		// After filtering, memory for the remaining cells is requested under key 1.
		if (_correspondent != null) {
			long estimate = _estimateHeapSizePerCell * _cuboid.getCellCount();
			_correspondent.applyForMemory(1, estimate);
		}
	}

	/**
	 * Combines the measure-sort requests of both axes, cross-axis grand-total backfill and
	 * conditional-style tags. In the skip case with no request at all, it returns all-false arrays
	 * sized fieldCount+1 and an empty tag list.
	 */
	private SubtotalRequestPlan collectSubtotalRequestPlan(
			List<AnalyticalField> rowDimensionFields,
			List<AnalyticalField> columnDimensionFields) {
		boolean[] rowHiddenSubtotalRequest = buildMeasureSortSubtotalRequest(rowDimensionFields);
		boolean[] columnHiddenSubtotalRequest = buildMeasureSortSubtotalRequest(columnDimensionFields);
		backfillCrossAxisSortingRequest(rowHiddenSubtotalRequest, columnHiddenSubtotalRequest);
		List<boolean[]> explicitHiddenSubtotalDimTags = collectConditionalStyleHeaderSubtotalDimTags(
				rowDimensionFields, columnDimensionFields);

		if (_skipDimensionSubtotal && _calculatingFieldWithTotalSupporter == null
				&& !hasSubtotalRequest(rowHiddenSubtotalRequest)
				&& !hasSubtotalRequest(columnHiddenSubtotalRequest)
				&& explicitHiddenSubtotalDimTags.isEmpty()) {
			int rowCnt = (rowDimensionFields == null) ? 0 : rowDimensionFields.size();
			int colCnt = (columnDimensionFields == null) ? 0: columnDimensionFields.size();
			return new SubtotalRequestPlan(new boolean[rowCnt + 1],
				new boolean[colCnt + 1], Collections.<boolean[]> emptyList());
		}

		return new SubtotalRequestPlan(rowHiddenSubtotalRequest,columnHiddenSubtotalRequest, explicitHiddenSubtotalDimTags);
	}

	/**
	 * Field d marks index fieldCount-1-d, which is the tag that keeps fields 0 to d. Example with
	 * 3 fields: a measure-sorted field 0 sets index 2, which is tag [T,F,F]. The last slot, the
	 * grand total, is never set here.
	 */
	private boolean[] buildMeasureSortSubtotalRequest(	List<AnalyticalField> dimFields) {
		int fieldCount = dimFields.size();
		boolean[] sortingRequest = new boolean[fieldCount + 1];
		for (int d = 0; d < fieldCount; d++) {
			AnalyticalField field = dimFields.get(d);
			if (field.isSortedByMeasure()) {
				sortingRequest[fieldCount - 1 - d] = true;
			}
		}
		return sortingRequest;
	}

	/**
	 * When one axis has any sorting request, the other axis's last slot, its grand total, is set.
	 * Example: row [F,T,F] with column [F,F] turns the column array into [F,T].
	 */
	private void backfillCrossAxisSortingRequest(
			boolean[] rowSortingRequest, boolean[] colSortingRequest) {
		if (rowSortingRequest == null || rowSortingRequest.length == 0
				|| colSortingRequest == null || colSortingRequest.length == 0) {
			return;
		}

		boolean rowHasSorting = hasSortingRequest(rowSortingRequest);
		boolean colHasSorting = hasSortingRequest(colSortingRequest);
		if (rowHasSorting) {
			colSortingRequest[colSortingRequest.length - 1] = true;
		}
		if (colHasSorting) {
			rowSortingRequest[rowSortingRequest.length - 1] = true;
		}
	}

	private boolean hasSortingRequest(boolean[] sortingRequest) {
		for (boolean requested : sortingRequest) {
			if (requested) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private void mergeSubtotalRequest(boolean[] target, boolean[] source) {
		if (target == null || source == null) {
			return;
		}
		int n = Math.min(target.length, source.length);
		for (int i = 0; i < n; i++) {
			target[i] = target[i] || source[i];
		}
	}

	/**
	 * Null counts as no request.
	 */
	private static boolean hasSubtotalRequest(boolean[] request) {
		if (request == null) {
			return false;
		}
		for (boolean item : request) {
			if (item) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Immutable holder for the request plan. hasHiddenSubtotalRequest is true when either axis
	 * array has a true flag or any explicit tag exists.
	 */
	private static final class SubtotalRequestPlan {
		private final boolean[] rowHiddenSubtotalRequest;
		private final boolean[] columnHiddenSubtotalRequest;
		private final List<boolean[]> explicitHiddenSubtotalDimTags;

		private SubtotalRequestPlan(
				boolean[] rowHiddenSubtotalRequest,
				boolean[] columnHiddenSubtotalRequest,
				List<boolean[]> explicitHiddenSubtotalDimTags) {
			this.rowHiddenSubtotalRequest = rowHiddenSubtotalRequest;
			this.columnHiddenSubtotalRequest = columnHiddenSubtotalRequest;
			this.explicitHiddenSubtotalDimTags = explicitHiddenSubtotalDimTags;
		}

		private boolean[] getRowHiddenSubtotalRequest() {
			return rowHiddenSubtotalRequest;
		}

		private boolean[] getColumnHiddenSubtotalRequest() {
			return columnHiddenSubtotalRequest;
		}

		private List<boolean[]> getExplicitHiddenSubtotalDimTags() {
			return explicitHiddenSubtotalDimTags;
		}

		private boolean hasHiddenSubtotalRequest() {
			return AbstractEngine.hasSubtotalRequest(rowHiddenSubtotalRequest)
					|| AbstractEngine.hasSubtotalRequest(columnHiddenSubtotalRequest)
					|| explicitHiddenSubtotalDimTags != null && !explicitHiddenSubtotalDimTags.isEmpty();
		}
	}

	/**
	 * Only Table charts of a SquareModel take part. Each card that validates, aggregates a measure
	 * and targets a row or column dimension adds one axis-only tag. Duplicates are dropped by
	 * comparing tag contents.
	 */
	private List<boolean[]> collectConditionalStyleHeaderSubtotalDimTags(List<AnalyticalField> rowDimensionFields,List<AnalyticalField> columnDimensionFields) {
		List<boolean[]> explicitDimTags = new ArrayList<boolean[]>();
		if (!(_model instanceof SquareModel)) {
			return explicitDimTags;
		}

		AbstractChart chart = ((SquareModel) _model).getChartModel();
		if (!supportsConditionalStyleHeaderSubtotal(chart)) {
			return explicitDimTags;
		}

		List<ConditionalStyleCard> cards = chart.getConditionalStyleCards();
		if (cards == null || cards.isEmpty()) {
			return explicitDimTags;
		}

		int rowDimCount = rowDimensionFields == null ? 0 : rowDimensionFields.size();
		int colDimCount = columnDimensionFields == null ? 0: columnDimensionFields.size();
		for (ConditionalStyleCard card : cards) {
			if (card == null || !ConditionalStyleCompiler.validate(card)) {
				continue;
			}
			if (!isConditionalStyleAggregatedMeasureBasis(chart, card)) {
				continue;
			}

			String applyTarget = card.getApplyTarget();
			boolean[] dimTag = buildConditionalStyleHeaderSubtotalDimTag(rowDimensionFields,columnDimensionFields, rowDimCount, colDimCount,	applyTarget);
			if (dimTag == null) {
				continue;
			}

			if (!containsDimTag(explicitDimTags, dimTag)) {
				explicitDimTags.add(dimTag);
			}
		}

		return explicitDimTags;
	}

	/**
	 * Row dimensions are searched first, and the first matching field decides the tag. Null means
	 * the card targets no dimension.
	 */
	private boolean[] buildConditionalStyleHeaderSubtotalDimTag(List<AnalyticalField> rowDimensionFields,List<AnalyticalField> columnDimensionFields,int rowDimCount, int colDimCount, String applyTarget) {
		for (int d = 0; d < rowDimCount; d++) {
			AnalyticalField field = rowDimensionFields.get(d);
			if (fieldMatchesConditionalApplyTarget(field, applyTarget)) {
				return buildAxisOnlySubtotalDimTag(rowDimCount, colDimCount,true, d);
			}
		}

		for (int d = 0; d < colDimCount; d++) {
			AnalyticalField field = columnDimensionFields.get(d);
			if (fieldMatchesConditionalApplyTarget(field, applyTarget)) {
				return buildAxisOnlySubtotalDimTag(rowDimCount, colDimCount,false, d);
			}
		}

		return null;
	}

	/**
	 * Keeps the fields 0 to axisDimIdx on one axis and rolls up the whole other axis. Example: 2
	 * row fields, 2 column fields, row axis, index 0 gives [T,F,F,F].
	 */
	private boolean[] buildAxisOnlySubtotalDimTag(int rowDimCount,int colDimCount, boolean rowAxis, int axisDimIdx) {
		boolean[] dimTag = new boolean[rowDimCount + colDimCount];
		if (rowAxis) {
			for (int i = 0; i <= axisDimIdx && i < rowDimCount; i++) {
				dimTag[i] = true;
			}
		} else {
			for (int i = 0; i <= axisDimIdx && i < colDimCount; i++) {
				dimTag[rowDimCount + i] = true;
			}
		}
		return dimTag;
	}

	private boolean containsDimTag(List<boolean[]> dimTags, boolean[] target) {
		for (boolean[] dimTag : dimTags) {
			if (Arrays.equals(dimTag, target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each new tag is aggregated straight from the main cuboid and stored as invisible. Tags
	 * already in _subCuboids are skipped.
	 */
	private void generateExplicitHiddenSubCuboids(List<boolean[]> explicitHiddenSubtotalDimTags) throws AnalysisException {
		if (explicitHiddenSubtotalDimTags == null || explicitHiddenSubtotalDimTags.isEmpty()) {
			return;
		}

		for (boolean[] dimTag : explicitHiddenSubtotalDimTags) {
			if (dimTag == null || _subCuboids.containsKey(SubCuboidKey.createSearchingKey(dimTag))) {
				continue;
			}

			SubCuboidCalculater scc = new SubCuboidCalculater();
			scc.setParentCuboid(_cuboid);
			scc.setDimensionTag(dimTag);
			Cuboid sub = scc.makeSubCuboid();

			_calculationStrategy.execSubtotal(scc);
			aggregationCalculating(sub, true);
			putSubCuboidMergeVisible(dimTag, false, sub);
		}
	}

	/**
	 * The card must name an aggregation that is not blank and not "NONE" (in any case), plus a
	 * non-blank basis field that is the full name of a valid measure in the chart.
	 */
	private boolean isConditionalStyleAggregatedMeasureBasis(AbstractChart chart, ConditionalStyleCard card) {
		if (chart == null || card == null) {
			return false;
		}
		String aggregation = card.getAggregation();
		if (aggregation == null || aggregation.trim().isEmpty()|| "NONE".equalsIgnoreCase(aggregation.trim())) {
			return false;
		}
		String basisField = card.getBasisField();
		if (basisField == null || basisField.trim().isEmpty()) {
			return false;
		}
		return chartFieldIdUsedByMeasure(chart, basisField);
	}

	private boolean supportsConditionalStyleHeaderSubtotal(AbstractChart chart) {
		return chart instanceof Table;
	}

	/**
	 * The one-element array lets the anonymous visitor record a hit. The trimmed reference must
	 * equal the meta field's full name exactly.
	 */
	private boolean chartFieldIdUsedByMeasure(AbstractChart chart,final String fieldRef) {
		if (chart == null || fieldRef == null || fieldRef.trim().isEmpty()) {
			return false;
		}
		final String ref = fieldRef.trim();
		final boolean[] hit = new boolean[] { false };
		chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				if (field == null || !field.isMeasure()) {
					return false;
				}
				MetaField mf = field.getMetaField();
				if (mf == null || mf.isInvalid()) {
					return false;
				}

				if (ref.equals(mf.getFullName())) {
					hit[0] = true;
					return true;
				}
				return false;
			}
		});
		return hit[0];
	}
	@SuppressWarnings("unused")
	private boolean chartFieldIdUsedByDimension(AbstractChart chart,final String fieldRef) {
		if (chart == null || fieldRef == null || fieldRef.trim().isEmpty()) {
			return false;
		}
		final String ref = fieldRef.trim();
		final boolean[] hit = new boolean[] { false };
		chart.visitAllFields(new AbstractChart.AbstractFieldVisitor() {
			@Override
			public boolean visit(AnalyticalField field) {
				if (field == null || !field.isDimension()) {
					return false;
				}
				MetaField mf = field.getMetaField();
				if (mf == null || mf.isInvalid()) {
					return false;
				}
				if (ref.equals(mf.getFullName())) {
					hit[0] = true;
					return true;
				}
				return false;
			}
		});
		return hit[0];
	}

	/**
	 * The apply target is canonicalized first. The chart passed along is the model itself only
	 * when the model is an AbstractChart; otherwise it is null. The result is then compared with
	 * the field id.
	 */
	private boolean fieldMatchesConditionalApplyTarget(AnalyticalField field,String applyTarget) {
		if (field == null || applyTarget == null || applyTarget.trim().isEmpty()) {
			return false;
		}
		
		AbstractChart chart = (getModel() instanceof AbstractChart) ? (AbstractChart) getModel() : null;
		String target = ConditionalStyleCompiler.canonicalizeApplyTarget(chart,applyTarget);
		
		return target != null && target.equals(field.getId());
	}
	
	/**
	 * Each gainer is matched to the first dimension field it isSame with, or failing that to the
	 * first measure field. Gainers with no match get no values. Then, for every key, dimension
	 * gainers receive the member at their index and measure gainers receive the aggregated value.
	 */
	private void gainFilterPreparedValue(	List<AbstractPreparedValueGainer> gainers)throws EnvCeilingException {
		if (gainers == null || gainers.size() == 0) {
			return;
		}
		
		List<AbstractPreparedValueGainer> gainerAtDimension = new ArrayList<AbstractPreparedValueGainer>();
		List<Integer> filterFieldIndexAtDimension = new ArrayList<Integer>();
		List<AbstractPreparedValueGainer> gainerAtMeasure = new ArrayList<AbstractPreparedValueGainer>();
		List<Integer> filterFieldIndexAtMeasure = new ArrayList<Integer>();
		for (int i = 0; i < gainers.size(); i++) {
			AbstractPreparedValueGainer gainer = gainers.get(i);
			AnalyticalField filterField = gainer.getField();
			boolean isFound = false;

			for (int j = 0; j < _dimensionFields.size(); j++) {
				AnalyticalField field = _dimensionFields.get(j);
				if (filterField.isSame(field)) {
					gainerAtDimension.add(gainer);
					filterFieldIndexAtDimension.add(j);
					isFound = true;
					break;
				}
			}

			if (!isFound) {
				for (int j = 0; j < _measureFields.size(); j++) {
					AnalyticalField field = _measureFields.get(j);
					if (filterField.isSame(field)) {
						gainerAtMeasure.add(gainer);
						filterFieldIndexAtMeasure.add(j);
						isFound = true;
						break;
					}
				}
			}
		}

		if (gainerAtDimension.size() == 0 && gainerAtMeasure.size() == 0) {
			return;
		}

		Iterator<CompositeKey> it = _cuboid.createDimensionKeyIterator();
		while (it.hasNext()) {
			CompositeKey key = it.next();
			
			for (int i = 0; i < gainerAtDimension.size(); i++) {
				AbstractPreparedValueGainer gainer = gainerAtDimension.get(i);
				int index = filterFieldIndexAtDimension.get(i);
				gainer.gain(key.getMember(index));
			}

			Aggregator[] aggrs = _cuboid.getCellAggregators(key);
			for (int i = 0; i < gainerAtMeasure.size(); i++) {
				AbstractPreparedValueGainer gainer = gainerAtMeasure.get(i);
				int index = filterFieldIndexAtMeasure.get(i);
				Aggregator aggregator = aggrs[index];
				Object aggregatedValue = aggregator.getValue();
				gainer.gain(aggregatedValue);
			}
		}

		if (_correspondent != null) {
			// The list is identified by reference to pick the memory key: 4 for cube gainers, 5
			// for relatived gainers, -1 for any other list.
			int key = (gainers == _cubeFilterPreparedValueGainers) ? 4
					: (gainers == _relativedFilterPreparedValueGainers) ? 5
							: -1;
			long bytes = 0;
			for (int i = 0; i < gainers.size(); i++) {
				AbstractPreparedValueGainer gainer = gainers.get(i);
				bytes += gainer.estimateHeapSize(0);
			}
			_correspondent.applyForMemory(key, bytes);
		}
	}

	/**
	 * Uses the first non-calculated meta field as a ROW_NUM measure. It throws when the meta has
	 * no such field.
	 */
	public static AnalyticalField createRowNumberMeasure(IQingModel model) {
		Iterator<MetaField> it = model.getMeta().createAllFieldsIterator();
		while (it.hasNext()) {
			MetaField mf = it.next();
			if (!mf.isCalculation()) {
				AnalyticalField field = new AnalyticalField();
				field.setName(mf.getFullName());
				field.setRole("measure");
				field.setAggregation(Aggregation.ROW_NUM);
				field.bindMetaField(mf);
				return field;
			}
		}
		throw new RuntimeException("Impossible");
	}

	public IQingModel getModel() {
		return _model;
	}


	public DataSourceTraversal getDataSourceTraversal() {
		return _dataSourceTraversal;
	}


	public List<AbstractPreparedValueGainer> getDsFilterPreparedValueGainers() {
		return _dsFilterPreparedValueGainers;
	}

	public List<AnalyticalField> getAdditionalFields() {
		return _additionalFields;
	}

	public List<AnalyticalField> getMeasureFields() {
		return _measureFields;
	}

	public List<AnalyticalField> getDimensionFields() {
		return _dimensionFields;
	}

	public List<IRuntimePushdownFilter> getPushdownFilters() {
		return _pushdownFilters;
	}

	public IDataDetailIntercepter getDataDetailIntercepter() {
		return _dataDetailIntercepter;
	}

	/**
	 * Handles one source row per call, in this order: bind the row, check memory, report progress,
	 * feed data-source gainers, apply data-source filters, build the key, then append measure
	 * values.
	 */
	private class DataCounter implements DataSourceTraversal.IDataCounter {
		private int MALLOC_CELLS = 0xff;
		private long _rowCount;

		public int getVisitedRows() {
			return (int) _rowCount;
		}

		@Override
		public void countOneRow(Map<String, ?> row)
				throws AnalysisException {
			_formulaExecuteContext.bindData(row);
			if (_correspondent != null
					&& (_rowCount & MALLOC_CELLS) == MALLOC_CELLS) { // compute heap memories
				int cellCount = _cuboid.getCellCount();
				long estimate = _estimateHeapSizePerCell
						* (cellCount + MALLOC_CELLS);
				_correspondent.checkStoppedByUser();
				_correspondent.checkMoreThanMaxCubeCells(cellCount);
				_correspondent.applyForMemory(1, estimate);

				if (_dsFilterPreparedValueGainers != null) {
					estimate = 0;
					for (AbstractPreparedValueGainer gainer : _dsFilterPreparedValueGainers) {
						estimate += gainer.estimateHeapSize(MALLOC_CELLS);
					}
					_correspondent.applyForMemory(3, estimate);
				}
			}

			_rowCount++;
			// Progress is sent when the count reaches 65535, 131071 and so on.
			if (_correspondent != null && (_rowCount & 0xffff) == 0xffff) {
				_correspondent.sendProgressOfVisitingData((int) _rowCount);// send info continuous
			}

			// These gainers run before the data-source filters, so they also see rows that the
			// filters then drop.
			if (_dsFilterPreparedValueGainers != null) {
				for (AbstractPreparedValueGainer gainer : _dsFilterPreparedValueGainers) {
					AbstractDataGetter getter = gainer
							.getDataGetter(_formulaExecuteContext);
					Object value = getData(gainer.getField(), getter, row);
					gainer.gain(value);
				}
			}

			// The first filter that rejects the value drops the row. The count was already
			// incremented, so it counts every visited row.
			if (!_dsFilters.isEmpty()) {
				for (AbstractRuntimeDsFilter filter : _dsFilters) {
					AbstractDataGetter getter = filter
							.getDataGetter(_formulaExecuteContext);
					Object value = getData(filter.getField(), getter, row);
					if (!filter.isAccepted(value)) {
						return;
					}
				}
			}

			CompositeKey key = new CompositeKey();
			for (int i = 0; i < _dimensionDataGetters.size(); i++) {
				AbstractDataGetter getter = _dimensionDataGetters.get(i);
				Object member = getData(_dimensionFields.get(i), getter, row);
				key.addMember(member);
			}

			// Detail-only runs stop after building the key, before any aggregator lookup.
			if (_dataDetailIntercepter != null&& !_dataDetailIntercepter.isAggregateNeeded()) {
				return;
			}

			Aggregator[] aggregators = _cuboid.getCellAggregators(key);
			for (int k = 0; k < _measureDataGetters.size(); k++) {
				Object measuredValue = null;

				if (aggregators[k] instanceof Aggregator.RowNum) {
					// Gets the running row count, which includes filtered rows. The first visited
					// row is 1.
					measuredValue = new Long(_rowCount);
				} else {
					// A duplicated value is skipped for this measure only. Other measures of the
					// same row are still appended.
					if (_eliminationProcessor != null
							&& _eliminationProcessor
									.isDuplicated(k, key, row)) {
						continue;
					}

					AbstractDataGetter getter = _measureDataGetters.get(k);
					measuredValue = getData(_measureFields.get(k), getter, row);
				}

				aggregators[k].append(measuredValue);
			}
		}

		/**
		 * Date processing applies only to non-null values. A formula error is logged at debug
		 * level and yields null.
		 */
		private Object getData(AnalyticalField field, AbstractDataGetter dataGetter, Map<String, ?> row) {
			try {
				Object data = dataGetter.getData(row);
				IDataProcesser dp = getDataProcessor(field);
				if (dp != null && data != null) {
					data = dp.process(data);
				}
				return data;
			} catch (FormulaExecutingException ex) {
				if (LogUtil.isDebugEnabled()) {
					LogUtil.debug("Execute formula error.", ex);
				}
				return null;
			}
		}

		/**
		 * Date dimensions get a member processor. Date measures get a numeric processor, except
		 * under CNT or CNTD, which keep the raw values. Other fields get none. Processors are
		 * cached per field in the outer map.
		 */
		private IDataProcesser getDataProcessor(AnalyticalField field) {
			if (field.getDataType() == DataType.DATE) {
				if (field.isDimension()) { // dimension
					IDataProcesser processer = AbstractEngine.this._dataProcesserMap
							.get(field);
					if (processer == null) {
						processer = new DateDimensionMemberProcesser(field);
						AbstractEngine.this._dataProcesserMap.put(field,
								processer);
					}
					return processer;
				} else if (field.isMeasure()
						&& field.getAggregation() != Aggregation.CNT
						&& field.getAggregation() != Aggregation.CNTD) { // measure except for Aggregation.CNT/CNTD
					IDataProcesser processer = AbstractEngine.this._dataProcesserMap
							.get(field);
					if (processer == null) {
						processer = new DateMeasureProcesser();
						AbstractEngine.this._dataProcesserMap.put(field,
								processer);
					}
					return processer;
				}
			}
			return null;
		}
	}

	interface IDataProcesser {
		Object process(Object value);
	}

	/**
	 * Long timestamps and Calendars become BigDecimal day numbers through DateAsNumber1900. Any
	 * other type becomes null.
	 */
	private static class DateMeasureProcesser implements IDataProcesser {
		private DateAsNumber1900 _util = new DateAsNumber1900();

		@Override
		public Object process(Object value) {
			if (value instanceof Long) {
				double number = _util.timestampToNumber((Long) value);
				return BigDecimal.valueOf(number);
			} else if (value instanceof Calendar) {
				double number = _util.calendarToNumber((Calendar) value);
				return BigDecimal.valueOf(number);
			} else {
				return null;
			}
		}
	}

	/**
	 * Only Long values are converted. Every other value passes through unchanged.
	 */
	private static class DateDimensionMemberProcesser implements
			IDataProcesser {
		private DateDimensionMemberConfirmer _impl;

		public DateDimensionMemberProcesser(AnalyticalField field) {
			_impl = new DateDimensionMemberConfirmer(field);
		}

		@Override
		public Object process(Object value) {
			if (value instanceof Long) {
				return _impl.confirm((Long) value);
			}
			return value;
		}
	}

	protected interface ISubtotalDependance {
		List<AnalyticalField> getRowDimensionFields();

		List<AnalyticalField> getColumnDimensionFields();

		boolean isColumnGrandTotal();

		boolean isRowGrandTotal();
	}

	/**
	 * Resolves field references against the row bound by DataCounter, and resolves parameters from
	 * the model. The meta lookup map and the parameter map are each built on first use and kept
	 * for the life of the context, so later parameter changes are not seen.
	 */
	static class FormulaExecuteContext extends AbstractExecuteContext {
		private IQingModel _model;
		private Map<String, MetaField> _metaFields;
		private Map<String, ?> _row;
		private Map<String, String> _paramValues;

		public void setModel(IQingModel model) {
			_model = model;
		}

		public void bindData(Map<String, ?> row) {
			_row = row;
		}

		private MetaField searchMetaField(String filedName) {
			if (_metaFields == null) {
				_metaFields = _model.getMeta().createSearchingMap();
			}
			return _metaFields.get(filedName);
		}

		private String getParamValue(String parameterName) {
			if (_paramValues == null) {
				_paramValues = new HashMap<String, String>(_model
						.getParameters().getItemCount());

				int c = _model.getParameters().getItemCount();
				for (int i = 0; i < c; i++) {
					Parameters.Parameter param = _model.getParameters().getItem(i);
					_paramValues.put(param.getName(), param.getValue());
				}
			}
			return _paramValues.get(parameterName);
		}

		private Calendar createCalendar(long timestamp) {
			Calendar calendar = getTempCalendar();
			calendar.setTimeInMillis(timestamp);
			return CalendarUtil.copyNewInstance(calendar);
		}

		@Override
		public Object getValue(IExpr expr) throws ExecuteException {
			// A null row value for a valid calculated field is computed by running that field's
			// expression with this same context, so nested calculated fields resolve recursively.
			// A Long on a DATE field becomes a Calendar.
			if (expr instanceof RefExpr) {
				String fieldName = ((RefExpr) expr).getName();
				Object value = _row.get(fieldName);

				if (value == null) {
					MetaField mf = searchMetaField(fieldName);
					if (mf != null && mf.isValidCalculation()) {
						IExpr refExpr = mf.getExpr();
						value = refExpr.execute(this);
					}
				} else if (value instanceof Long) {
					MetaField mf = searchMetaField(fieldName);
					if (mf.getDataType() == DataType.DATE) {
						value = createCalendar((Long) value);
					}
				}

				return value;
			} else if (expr instanceof Param) {
				// The parameter name is itself an expression. The default expression is used only
				// when the model has no value for the name and the Param has a default.
				Param paramExpr = (Param) expr;
				IExpr sub1 = paramExpr.getParameterNameExpr();
				String parameterName = (String) sub1.execute(this);
				String parameterValue = getParamValue(parameterName);
				if (parameterValue == null && paramExpr.hasDefaultValue()) {
					IExpr sub2 = paramExpr.getDefaultValueExpr();
					String defaultValue = (String) sub2.execute(this);
					parameterValue = defaultValue;
				}
				return parameterValue;
			} else {
				throw new RuntimeException("Unsupported");
			}
		}
	}

	/**
	 * By default, pagination is built with two zero values and no total count is computed.
	 */
	public interface IDataDetailIntercepter {
		boolean isAggregateNeeded();

		default DataDetailPagination getDataDetailPagination() {
			return new DataDetailPagination(0L, 0L);
		}

		default boolean isCalcTotalCount() {
			return false;
		}
	}
}
