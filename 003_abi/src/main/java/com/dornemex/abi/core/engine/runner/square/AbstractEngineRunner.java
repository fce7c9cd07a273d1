/*
 * Prepares and runs one square analysis. The constructor runs the chart preprocessor for the chart
 * type and parses every filter; from then on the model is read from the preprocessor's middle
 * result. run resolves TopN into runtime pushdown filters, collects dimensions and measures, and
 * lets subclasses add measures and set up filters. It then builds an EngineOfSquare, attaches a
 * traversal carrying the pushdown filters, and calls work. Subclasses supply the filter setup and
 * the prepared-value gainers, and can replace the strategy and the direct provider used for TopN.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.charttype.square.AbstractChartPreprocessor;
import com.dornemex.abi.core.charttype.square.PreprocessorFactory;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.engine.DataSourceTraversal;
import com.dornemex.abi.core.engine.EngineOfSquare;
import com.dornemex.abi.core.engine.TopNCalculator;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataEmptyException;
import com.dornemex.abi.core.model.TopNResolved;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.domain.AdditionalFilterDomain;
import com.dornemex.abi.monitor.ICorrespondent;

import java.util.ArrayList;
import java.util.List;

/**
 * The module which prepares to run of squares.
 */
public abstract class AbstractEngineRunner {

	private II18nContext _ctx;
	private IDataSourceVisitor _dataSourceVisitor;
	/**
	 * 经过图形预处理器的中间结果
	 */
	private AbstractChartPreprocessor.Middle _middle;
	/**
	 * 本次运行是否忽略数据为空的异常
	 */
	private boolean _dataEmptyIgnored = false;
	/**
	 * 运行期下推筛选列表
	 */
	private List<AbstractRuntimeFilter.IRuntimePushdownFilter> _pushdownFilters;

	/**
	 * TopN 解析结果（配置了 TopN 筛选项时由 {@link #applyTopNPushdownIfNeeded} 填充）。
	 */
	private TopNResolved _topNResolved;
	/**
	 * 用于识别 TopN 路径 B 的附加筛选。
	 */
	private AdditionalFilterDomain.AdditionalFilters _additionalFiltersForTopNPassHint;

	/**
	 * Constructor
	 */
	public AbstractEngineRunner(IDataSourceVisitor dataSourceVisitor, SquareModel model, II18nContext ctx) {
		this._ctx = ctx;
		this._dataSourceVisitor = dataSourceVisitor;
		//经过图形预处理器，得到中间结果
		AbstractChartPreprocessor preprocessor = PreprocessorFactory.create(model.getChartModel().getChartType());
		// The preprocessor is chosen by the chart type, and getModel reads from this middle
		// result, so the filters parsed next come from the preprocessed model.
		this._middle = preprocessor.preprocess(model, _ctx);
		//运行前，解析筛选数据
		for(FilterItem item: getModel().getFilters()) {
			// Filters are parsed once, at construction, before beforeRun reads them to find a TopN
			// item.
			item.getFilter().parseForBeforeRun();
		}
	}
	
	protected final II18nContext getI18nContext() {
		return _ctx;
	}
	
	/**
	 * Returns the model held by the middle result, not the constructor argument.
	 */
	public final SquareModel getModel() {
		return _middle.getSquareModel();
	}
	
	public final AbstractChartPreprocessor.Middle getMultiInfoWrapper() {
		return _middle;
	}

	protected final IDataSourceVisitor getDataSourceVisitor() {
		return _dataSourceVisitor;
	}
	
	protected final void setDataEmptyIgnored(boolean dataEmptyIgnored) {
		_dataEmptyIgnored = dataEmptyIgnored;
	}

	/**
	 * @return TopN 解析结果，未配置 TopN 筛选项时为 null
	 */
	public final TopNResolved getTopNResolved() {
		return _topNResolved;
	}

	/**
	 * 设置附加筛选，供 {@link #beforeRun()} 识别 TopN 路径 B。
	 */
	public final void setAdditionalFiltersForTopNPassHint(AdditionalFilterDomain.AdditionalFilters additionalFilters) {
		// Must be set before run, because beforeRun reads it when trying TopN path B; if it is
		// never set, null is passed along.
		_additionalFiltersForTopNPassHint = additionalFilters;
	}
	
	/**
	 * Run the square.
	 * @return Engine
	 * @throws AnalysisException
	 */
	public final EngineOfSquare run(ICorrespondent correspondent) throws AnalysisException {
		// 运行前逻辑（如 TopN 下推）
		beforeRun();
		//分析维度、度量
		List<AnalyticalField> dimensionFields = getModel().getChartModel().searchAllDimensions();
		// measureFields is extended in place by applyAdditionalMeasure and
		// applyFilterFieldToMeasure, so the list given to the engine below already holds those
		// additions.
		List<AnalyticalField> measureFields = getModel().getChartModel().searchAllMeasures();
		//处理子类实现的附加度量
		applyAdditionalMeasure(measureFields);
		//处理筛选项目中应用的字段，使筛选度量字段存在于度量中
		applyFilterFieldToMeasure(measureFields);
		//初始化筛选规则
		initFilter(dimensionFields, measureFields);
		//创建引擎，进一步设置其它内容
		EngineOfSquare engine = createEngine();
		engine.setCorrespondent(correspondent);
		engine.setDimensionFields(dimensionFields);
		engine.setMeasureFields(measureFields);
		// The traversal is created after beforeRun, so any pushdown filters registered while
		// resolving TopN are attached to it.
		engine.setDataSourceTraversal(createDataSourceTraversal());
		initFilterPreparedValueGainer(engine);
		initCalculationStrategy(engine);
		//运行引擎，完成查询工作
		try {
			engine.work();
		} catch (DataEmptyException de) {
			// An empty-data exception is rethrown unless setDataEmptyIgnored(true) was called;
			// when it is ignored, the engine is still returned in whatever state work left it.
			if(!_dataEmptyIgnored){
				throw de;
			}
		}
		return engine;
	}
	
	//初始化计算策略
	protected void initCalculationStrategy(AbstractEngine engine) {
		// The base runner gives the helper no direct provider and skips dimension subtotals.
		CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine, null);
		engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
		engine.setSkipDimensionSubtotal(true);
	}
	
	protected EngineOfSquare createEngine() {
		EngineOfSquare engine = new EngineOfSquare();
		// An override of initEngine that does not call this version leaves the engine without the
		// i18n context and model.
		initEngine(engine);
		return engine;
	}
	/**
	 * The cast requires an EngineOfSquare; any other AbstractEngine passed here throws
	 * ClassCastException.
	 */
	protected void initEngine(AbstractEngine engine) {
		//运行期上下文
		engine.setI18nContext(getI18nContext());
		//分析模型、是否合计等信息
		((EngineOfSquare)engine).setAnalyticalModel(getModel(), _middle.isGrandTotalRequest());
	}

	protected abstract void initFilterPreparedValueGainer(AbstractEngine engine) throws AnalysisException;
	
	/**
	 * 运行期相关的工作，在生成引擎之前，应做好，以便于运行中使用引擎
	 */
	protected DataSourceTraversal createDataSourceTraversal() {
		DataSourceTraversal dataSourceTraversal = new DataSourceTraversal(getDataSourceVisitor());
		attachRuntimePushdownFilters(dataSourceTraversal);
		return dataSourceTraversal;
	}

	protected final void attachRuntimePushdownFilters(DataSourceTraversal dataSourceTraversal) {
		// Only a non-empty list is attached; with no registered filter the traversal is left as
		// created.
		if (_pushdownFilters != null && !_pushdownFilters.isEmpty()) {
			dataSourceTraversal.addPushdownFilters(_pushdownFilters);
		}
	}

	protected final void addRuntimePushdownFilter(AbstractRuntimeFilter.IRuntimePushdownFilter f) {
		// Created lazily on the first registration, so it stays null when nothing is pushed down.
		if (_pushdownFilters == null) {
			_pushdownFilters = new ArrayList<AbstractRuntimeFilter.IRuntimePushdownFilter>();
		}
		_pushdownFilters.add(f);
	}
	
	/**
	 * Overridable hook; an override that does not call super skips TopN resolution, so no TopN
	 * pushdown is registered.
	 */
	protected void beforeRun() throws AnalysisException {
		applyTopNPushdownIfNeeded();
	}

	/**
	 * 根据 TopN 筛选项依次尝试路径 A、路径 B，否则执行 {@link TopNCalculator#executeTopNPass1}，并注册运行期下推筛选。
	 * 结果为空时注册空结果下推，topNResolved 标记为空。
	 */
	protected void applyTopNPushdownIfNeeded() throws AnalysisException {
		// Reset first, so a run whose filters contain no TopN item reports null.
		_topNResolved = null;
		FilterItem topNItem = TopNCalculator.extractTopNFilterItem(getModel().getFilters());
		if (topNItem == null) {
			return;
		}
		AnalyticalField topNField = topNItem.getField();
		String topNDim = topNDimensionMetaFullNameForResponse(topNField);

		// Path A: a non-null member list replaces pass 1. An empty list marks the result empty and
		// registers an empty-result pushdown, while a non-empty list registers no pushdown here.
		List<String> inMembers = TopNCalculator.findAdditionalDiscreteMembersSupersedingTopNPass1(getModel(), topNItem);
		if (inMembers != null) {
			_topNResolved = new TopNResolved(topNDim, inMembers, inMembers.isEmpty());
			if (inMembers.isEmpty()) {
				addRuntimePushdownFilter(TopNCalculator.buildEmptyResultPushdownFilter(topNField));
			}
			return;
		}

		// Path B derives members from the hint set by setAdditionalFiltersForTopNPassHint. Unlike
		// path A, a non-empty list is pushed down as a member filter.
		List<String> pathBMembers = TopNCalculator.findTopNDiscreteMembersFromAdditionalFilters(
				_additionalFiltersForTopNPassHint,
				topNItem,
				getI18nContext(),
				getModel().getMeta().createSearchingMap());
		if (pathBMembers != null) {
			_topNResolved = new TopNResolved(topNDim, pathBMembers, pathBMembers.isEmpty());
			if (pathBMembers.isEmpty()) {
				addRuntimePushdownFilter(TopNCalculator.buildEmptyResultPushdownFilter(topNField));
			} else {
				addRuntimePushdownFilter(TopNCalculator.buildPushdownFilter(pathBMembers, topNField));
			}
			return;
		}

		// Neither path applied, so pass 1 queries the source for the top values, using the
		// provider from resolveDataSourceInfoProvider.
		List<String> topNValues = TopNCalculator.executeTopNPass1(
				topNItem,
				getModel(),
				getDataSourceVisitor(),
				resolveDataSourceInfoProvider(),
				getI18nContext());
		_topNResolved = new TopNResolved(topNDim, topNValues, topNValues.isEmpty());
		// Pass 1 registers exactly one pushdown filter: an empty-result filter when no values came
		// back, otherwise a filter on those values.
		AbstractRuntimeFilter.IRuntimePushdownFilter pd = topNValues.isEmpty()
				? TopNCalculator.buildEmptyResultPushdownFilter(topNField)
				: TopNCalculator.buildPushdownFilter(topNValues, topNField);
		addRuntimePushdownFilter(pd);
	}

	/**
	 * Prefers the meta field's full name and falls back to the field name when there is no meta
	 * field or it has no full name.
	 */
	private static String topNDimensionMetaFullNameForResponse(AnalyticalField f) {
		if (f.getMetaField() != null && f.getMetaField().getFullName() != null) {
			return f.getMetaField().getFullName();
		}
		return f.getName();
	}

	/**
	 * 获取直连数据源信息，用于 Pass 1。缺省返回 null。
	 */
	protected IDirectDataSourceProvider resolveDataSourceInfoProvider() {
		// With this default, TopN pass 1 gets no direct provider unless a subclass overrides it.
		return null;
	}

	/**
	 * Called in run after the measure list is extended, so implementations see the final dimension
	 * and measure lists.
	 */
	protected abstract void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) throws AnalysisException;

	/**
	 * 由子类追加运行所需的附加度量
	 */
	protected abstract void applyAdditionalMeasure(List<AnalyticalField> measureFields);
	
	/**
	 * 将筛选条件之中的度量字段应用到度量之中去。这样，筛选条件字段的值一定会被从
	 * 数据库中取出
	 */
	private void applyFilterFieldToMeasure(List<AnalyticalField> measureFields){
		// Makes every measure used in a filter part of the query. A measure filter field is
		// appended only when no existing measure isSame it; for example, measures [a, b] with
		// measure filters on b and c become [a, b, c]. Dimension filter fields and a null filter
		// list add nothing.
		List<FilterItem> filterItemList  = getModel().getFilters();
		if(filterItemList!=null){
			for(FilterItem item : filterItemList){
				AnalyticalField filterField  = item.getField();
				if(filterField.isMeasure()){
					boolean isFound = false;
					// The scan order does not change the result; it only stops at the first match.
					for(int i = measureFields.size() - 1 ;i >= 0;i--){
						if(measureFields.get(i).isSame(filterField)){
							isFound = true;
							break;
						}
					}
					if(!isFound){
						measureFields.add(filterField);
					}
				}
			}
		}
	}
	
}
