/*
 * Runs an analytical model end to end: it merges additional filters into the model, runs an engine
 * runner under a correspondent, and flattens the engine output into a TableView with a flat
 * builder chosen by chart type. It can cache the view, and it wraps the view and per-filter
 * prepared (candidate) values in a ResultWrapper. Three entry points share this path: execute
 * returns only the view unless a filter field is a measure with an aggregation, christmas also
 * computes prepared values and optionally scope-trimmed selected values for every filter, and
 * filtering refills only the cascaded filters after one filter changes. On the normal path each
 * run fires BEGIN, ENGINE_START, ENGINE_FINISH, FLAT_START, FLAT_FINISH and END. The first event
 * on an instance creates the timing fields and the performance map, which collectMemoryInfo and
 * collectCpuInfo then fill, so those collectors need a milestone fired before them.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.core.charttype.longer.AbstractChartTypeCoupler;
import com.dornemex.abi.core.charttype.longer.ChartTypeComposerFactory;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer.IPreparedValueFruit;
import com.dornemex.abi.core.engine.IEngineOutput;
import com.dornemex.abi.core.engine.runner.longer.EngineRunner;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerFactory;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForFilterPreparedValue;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.ConfigCeilingException;
import com.dornemex.abi.core.flattening.longer.AbstractFlatBuilder;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.ResultWrapper;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.ChartType;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.core.model.analysis.longer.ModelAssistantStructure;
import com.dornemex.abi.core.model.analysis.longer.preferences.ExhibitionStatus.TreeExpandState;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractScopeLimitedSelectedValues;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.domain.AdditionalFilterDomain.AdditionalFilters;
import com.dornemex.abi.monitor.ICorrespondent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * ExecuteDomain<br>
 *  功能描述: 	AnalyticalModel + SelectedValue = TableView + PreparedValue
 *  
 * </pre>
 *
 * @see AbstractDomain
 *
 */
public class ExecuteDomain extends AbstractDomain {
	/**
	 * 里程碑状态
	 */
	public static enum Milestone {
		/**
		 * Listed in the order the execution methods fire them; each event after the first adds one
		 * interval, so a full six-event run records five gaps.
		 */
		BEGIN,
		ENGINE_START,
		ENGINE_FINISH,
		FLAT_START,
		FLAT_FINISH,
		END
	}
	
	/**
	 * 里程碑监听器
	 */
	public static interface IMilestoneListener {
		/**
		 * 
		 * @param milestone
		 * @param info
		 */
		void park(Milestone milestone, Map<String, Object> info);
	}
	
	/**
	 * Info map key under which the ENGINE_FINISH event hands the finished engine to the listener.
	 */
	public static final String KEY_ENGINE = "engine";
	
	// <<==== 性能日志
	
	/**
	 * CPU全程性能键名
	 */
	public static final String PERFORMACE_CPU_ALL = "allTime";
	/**
	 * CPU细粒度性能键名
	 */
	public static final String PERFORMACE_CPU_DETAIL = "detailTime";
	/**
	 * 内存全程性能键名
	 */
	public static final String PERFORMACE_MEM_ALL = "allMemory";
	/**
	 * 内存细粒度性能键名
	 */
	public static final String PERFORMACE_MEM_DETAIL = "detailMemory";
	
	/**
	 * Optional; when null, milestones are still timed but nobody is notified.
	 */
	private IMilestoneListener _milestoneListener;
	/**
	 * 上一个里程碑的毫秒时间戳，-1表示尚未开始
	 */
	private long _milestoneTime = -1;
	
	/**
	 * Created by the first milestone event, so it is null until a run has started; the collectors
	 * write CPU and memory entries into it.
	 */
	private Map<String, Object> _performanceInfo;
	
	/**
	 * Wall-clock time of the first milestone; collectCpuInfo subtracts it from the latest
	 * milestone time.
	 */
	private long _startTime;
	/**
	 * Millisecond gaps between consecutive milestones, appended by timestmp.
	 */
	private List<Integer> _timeCollection;
	
	// ====>>
	
	
	
	/**
	 * 各个视图定义的useContext
	 * */	
	private UserContext _User_context;
	
	/**
	 * 设置 useContext
	 * */
	public void setUserContext(UserContext context){
		// Kept for the exhibition cache writer created in cache; nothing else here reads it.
		this._User_context = context;
	}
		
	
	/**
	 * 是否缓存结果序列
	 */
	private boolean _isExhibitionCacheable = false;
	
	/**
	 * 
	 * @param dataSourceCreator
	 */
	public ExecuteDomain(IDataSourceCreator dataSourceCreator) {
		// The creator is held by the superclass and reached through getDataSourceCreator for
		// runners, filter domains and the cache writer.
		super(dataSourceCreator);
	}
	
	/**
	 * <pre>
	 * 得到性能信息。
	 * <b>注意：必须在执行Execute之后才有数据!</b>
	 * </pre>
	 * @return
	 */
	public Map<String, Object> getPerformaceInfo() {
		// Returns the field itself, so it is null before any milestone has fired.
		return _performanceInfo;
	}
	
	/**
	 * 
	 * @param listener
	 */
	public void setMilestoneListener(IMilestoneListener listener) {
		// Replaces any earlier listener; passing null stops notifications.
		_milestoneListener = listener;
	}
	
	/**
	 * 
	 * @param milestone
	 * @param info
	 */
	private void fireMilestoneEvent(Milestone milestone, Map<String, Object> info) {
		// Only the first event on an instance sees -1: it fixes the start time and creates the
		// interval list and performance map. The field is never set back to -1, so events of later
		// runs take the else branch, append to the same list, and allTime keeps counting from the
		// first run's start.
		if (_milestoneTime == -1) {
			// 遥远的起点
			_startTime = System.currentTimeMillis();
			_milestoneTime = _startTime;
			// Capacity 5 fits the five gaps of one six-event run.
			_timeCollection = new ArrayList<Integer>(5);
			_performanceInfo = new HashMap<String, Object>(); // 纪录里程碑数据
		} else {
			// 任意中间路标
			_milestoneTime = timestmp(_milestoneTime, _timeCollection);
		}
		
		// Timing is recorded before the listener is called, so the listener's own work counts
		// toward the next interval.
		if (_milestoneListener != null) {
			_milestoneListener.park(milestone, info);
		}
	}
	
	/**
	 * 
	 * @param milestone
	 */
	protected final void fireMilestoneEvent(Milestone milestone) {
		fireMilestoneEvent(milestone, null);
	}
	
	/**
	 * 
	 * @param milestone
	 * @param key
	 * @param value
	 */
	protected final void fireMilestoneEvent(Milestone milestone, String key, Object value) {
		// A fresh single-entry map per event, e.g. ENGINE_FINISH carries the engine under
		// KEY_ENGINE.
		Map<String, Object> info = new HashMap<String, Object>();
		info.put(key, value);
		fireMilestoneEvent(milestone, info);
	}
	
	/**
	 * 
	 * @param isCacheable
	 */
	public void setExhibitionCacheable(boolean isCacheable) {
		// When set, flat writes every view it produces to the exhibition cache.
		_isExhibitionCacheable = isCacheable;
	}
	
	/**
	 * 
	 * @return
	 */
	protected boolean isExhibitionCacheable() {
		return _isExhibitionCacheable;
	}

	/**
	 * 创建分析引擎的执行器，多维数据源由子类另行创建
	 */
	protected EngineRunner createEngineRunner(AnalyticalModel model) throws AnalysisException {
		// Subclasses can override this; all three execution methods call it with the already
		// merged model.
		return EngineRunnerFactory.createEngineRunner(getDataSourceCreator(), model);
	}
	
	/**
	 * -1 by default; flat passes the limit to the builder only when it is positive, so zero or a
	 * negative value leaves the builder's own setting.
	 */
	private int _outputMaxColumns = -1;
	
	public void setOutputMaxColumns(int maxColumns) {
		_outputMaxColumns = maxColumns;
	}
	
	/**
	 * <pre>
	 * 执行分析模型并且连带过滤字段也执行，计算出过滤字段的备选值。
	 * </pre>
	 * @param model
	 * @param additionalFilters
	 * @param isCheckSelectedValueScope 
	 * @return
	 * @throws AnalysisException
	 */
	public ResultWrapper christmas(AnalyticalModel model
							, AdditionalFilterDomain.AdditionalFilters additionalFilters
							, boolean isCheckSelectedValueScope) 
							throws AnalysisException {
		
		// BEGIN fires first so the timing start covers validation and filter merging.
		fireMilestoneEvent(Milestone.BEGIN); // Milestone.BEGIN
		
		/** 0. 模型验证 */
		IDataSourceVisitor dataSource = createDataSourceVisitor();
		// Meta verification runs only when scope is checked; execute passes false and skips it.
		boolean theRealFirstTime = isCheckSelectedValueScope;
		if (theRealFirstTime) {
			// TODO 需要优化避免一次无扫描的遍历操作
			MetaDomain.verifyMetaFieldsExist(model.getMeta(), dataSource.getMeta());
		}
		// The copy is taken before merging, so model and filterModel receive different merges:
		// model gets the full additional filters, filterModel only the parameters, and all
		// prepared values below are computed on filterModel.
		AnalyticalModel filterModel = model.copy();
		
		/** 1. 关联过滤并合并模型 */
		if (additionalFilters != null) {
			AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
			afd.mergeIntoLonger(model, additionalFilters); // 不会刻意修改传递参数
			
			afd.mergeOnlyParametersInto(filterModel, additionalFilters);
		}
		
		/** 2. 引擎计算 */
		fireMilestoneEvent(Milestone.ENGINE_START);
		// Built from the merged model, so the engine sees the additional filters.
		EngineRunner runner = createEngineRunner(model);
		runner.setI18nContext(getI18nContext());
		
		/** 3. 触发状态监视 */
		ICorrespondent correspondent = null;
		TableView tv;
		// Exceptions other than ConfigCeilingException propagate, after the finally block has run.
		try {
			correspondent = createExecutingCorrespondent(); // 创建监理
			
			AbstractEngine engine = runner.run(correspondent);
			fireMilestoneEvent(Milestone.ENGINE_FINISH, KEY_ENGINE, engine);
			/** 4. 加工生成结果序列 */
			fireMilestoneEvent(Milestone.FLAT_START);
			
			correspondent.sendProgressOfVisualEngine();
			
			// The runner's assistant structure is reused so the flat builder does not parse the
			// model again.
			tv = flat(model, runner.getModelAssistantStructure(), engine, correspondent); // 流转化计算
			
			correspondent.logProgressFinished();
			
			fireMilestoneEvent(Milestone.FLAT_FINISH); // Milestone.FLAT_FINISH
			
			// Memory figures are read from the correspondent before finally destroys it.
			collectMemoryInfo(correspondent);
			
			engine = null;
		} catch (ConfigCeilingException ex) {
			// No flat runs here: mas is null so the builder parses its own structure, and its view
			// gets one blank top-head cell and a warning; later milestones and memory collection
			// are skipped for this run.
			tv = createFlatBuilder(model, null).getTableView(); // 直接展示模型左表头
			tv.getTopHead().add(new String[] {" "});
			tv.setWarning(Messages.getLangMessage(getI18nContext()
					, "tooLargeDataToExecute", "维度成员数量超出引擎处理限制。"));
		} finally {
			// Runs on every path, including when creating the correspondent threw and it is still
			// null.
			destroyExecutingCorrespondent(correspondent); // 解除监理
		}
		
		/** 5. 获得所有过滤字段 */ 
		FilterFieldSet filterFieldSet = filterModel.getFilterFieldSet();
		int filterCount = filterFieldSet.getFieldCount(); // 有效字段(维度)+被替换为度量的字段(非维度)
		// Starts empty with capacity only; cleaning adds exactly one entry per original field, so
		// the later set calls by original index stay in range.
		List<AbstractPreparedValue> pvs = new ArrayList<AbstractPreparedValue>(filterCount); // 与全字段集合对应的取值信息
		// Null when scope is not checked, and the wrapper then carries null selected values.
		List<AbstractScopeLimitedSelectedValues> filterSelectedValue = 
			(isCheckSelectedValueScope ? new ArrayList<AbstractScopeLimitedSelectedValues>(filterCount) : null); // 保存需要检查的过滤选择值
		// Afterwards filterFieldSet holds only valid fields and filters, and position i maps to
		// original index filterIndexArray[i]; e.g. fields A, B, C with B invalid leave A, C and
		// the array [0, 2].
		Integer[] filterIndexArray = cleanInvalidFilterFieldForPrepareValues(filterFieldSet, pvs, filterSelectedValue);
		// 过滤明细：与filterIndexArray有对应关系，代表各个过滤器是否受到其他过滤器充分的级联影响
		// EX：求相关业务、去价税合计受客户应收金额变化（级联）影响
		boolean[] isFilteredByOthersArray = isFilteredByOthers(filterFieldSet, filterIndexArray, -1); // PV:PreparedValue
		
		/** 6. 引擎取得备选值 */
		// 判断哪些过滤字段是必须要取得全备选值，哪些是取关联值也可以
		boolean[] isNeedGetAll = new boolean[filterIndexArray.length];
		// A filter needs its full candidate list unless a cascaded list will replace it, or when
		// its own selection must be checked against the full scope. E.g. an affected filter whose
		// sibling is partly selected gets false with scope checking off, and true if scope
		// checking is on and it is partly selected itself.
		for (int i = 0; i < filterIndexArray.length; i++) {
			boolean isFilteredByOthers = isFilteredByOthersArray[i]; // 判断是否有其他过滤影响自己
			AbstractAnalyticalFilter filter = filterFieldSet.getFilters().get(i);
			boolean isRelativedNeeded = isFilteredByOthers && filter.isAffected(); // 启用级联且被其他过滤影响
			boolean isCheckingScopeNeeded = isCheckSelectedValueScope // 选择值需要检查
				&& !filter.isFullValue(); // 不属于全部
			
			// These are exactly the cases in which step 7 reads allPvfs[i], so entries left null
			// for unneeded fields are never dereferenced.
			isNeedGetAll[i] = !isRelativedNeeded || isCheckingScopeNeeded;
		}
		// 获取备选值序列
		List<IPreparedValueFruit> allPvfs = runForAllPreparedValues(filterModel, filterFieldSet, isNeedGetAll, tv);
		
		/** 7. 合并得到与全字段集合对应的取值序列 */
		for (int i = 0; i < filterIndexArray.length; i++) {
			// i indexes the cleaned set; filterIdx indexes the original field order used by pvs
			// and filterSelectedValue.
			int filterIdx = filterIndexArray[i]; // 过滤表(filterFieldSet) 与 画板表（filters）的索引对应关系
			boolean isFilteredByOthers = isFilteredByOthersArray[i]; // 判断是否有其他过滤影响自己
			AnalyticalField field = filterFieldSet.getFields().get(i);
			AbstractAnalyticalFilter filter = filterFieldSet.getFilters().get(i);
			
			// May be null when isNeedGetAll[i] was false; it is read only on branches where that
			// flag was true.
			IPreparedValueFruit allPvf = allPvfs.get(i);
			
			AbstractPreparedValue pv;
			boolean isAllGot = false;
			// Cascaded filters take their values from getRelativedPreparedValue on filterModel,
			// using a new FilterDomain per field.
			if (isFilteredByOthers && filter.isAffected()) { // 判断是否有其他过滤影响自己
				FilterDomain filterDomain = new FilterDomain(getDataSourceCreator(), getI18nContext());
				IPreparedValueFruit relativedPvf = filterDomain.getRelativedPreparedValue(filterModel, field);
				pv = relativedPvf.getPreparedValue();
			} else {
				pv = allPvf.getPreparedValue();
				isAllGot = true; // 已经在allPvfs中得到全部field的备选值
			}
			
			// Replaces the null placeholder for this valid field; invalid fields keep the value
			// set during cleaning.
			pvs.set(filterIdx, pv);
			
			// Skipped when the filter selects everything or its gainer reports itself invalid; the
			// entry then stays null.
			if (isCheckSelectedValueScope && !filter.isFullValue() && !allPvf.isGainerInvalid()) {
				// 取得一个全部备选值(已经在allPvfs中得到所有field的备选值,直接使用此结果)
				AbstractPreparedValue allScope = isAllGot ? pv : allPvf.getPreparedValue();
				// Reuses pv when it already is the full list, otherwise takes the full list from
				// allPvf rather than the cascaded one, so the selection is trimmed against all
				// candidates.
				AbstractScopeLimitedSelectedValues selectedValue =  filter.getSlicedSelectValuesWithinScope(allScope);
				filterSelectedValue.set(filterIdx, selectedValue);
			}
		}
		
		fireMilestoneEvent(Milestone.END); // Milestone.END
		
		// Collected after END so the last interval is included.
		collectCpuInfo();
		
		// 将执行结果汇总封装，并返回
		ResultWrapper wrapper = new ResultWrapper();
		wrapper.setTableView(tv);
		wrapper.setFilterPreparedValues(pvs);
		wrapper.setFilterSelectedValues(filterSelectedValue);
		return wrapper;
	}
	
	/**
	 * <pre>
	 * 清洗过滤字段集合
	 * 同时获取其中的无效的备选值
	 * </pre>
	 * @param filterFieldSet
	 * @param preparedValueList
	 * @return 有效过滤器索引集合
	 */
	protected final Integer[] cleanInvalidFilterFieldForPrepareValues(
				FilterFieldSet filterFieldSet
				, List<AbstractPreparedValue> preparedValueList
				, List<AbstractScopeLimitedSelectedValues> selectedValuesList) {
		// The filter iterator advances once per field, so fields and filters must have matching
		// length and order.
		List<Integer> validFilterIdxList = new ArrayList<Integer>();
		Iterator<AbstractAnalyticalFilter> filterIterator = filterFieldSet.getFilters().iterator();
		Iterator<AnalyticalField> fieldIterator = filterFieldSet.getFields().iterator();
		// A null list is replaced by a throwaway one so the loop body stays the same; such callers
		// get no selected-value slots back.
		selectedValuesList = selectedValuesList == null ? new ArrayList<AbstractScopeLimitedSelectedValues>() : selectedValuesList;
		int index = 0;
		while (fieldIterator.hasNext()) {
			AnalyticalField field = fieldIterator.next();
			AbstractAnalyticalFilter filter = filterIterator.next();
			
			// A non-null result marks the field invalid and is itself the prepared value reported
			// for it.
			AbstractPreparedValue invalidPreparedValue = AbstractFilterDomain
					.checkInvalid(field, filter);
			if (invalidPreparedValue == null) {
				preparedValueList.add(null);
				validFilterIdxList.add(index);
			} else {
				// Removing through both iterators drops the pair from the set in place, which is
				// why callers see a smaller set afterwards.
				fieldIterator.remove();
				filterIterator.remove();
				preparedValueList.add(invalidPreparedValue);
			}
			// 备选值和过滤选择值同循环
			selectedValuesList.add(null);
			
			// Counts every original position, removed ones included, so the returned indices refer
			// to the uncleaned order.
			index++;
		}
		

		return validFilterIdxList.toArray(new Integer[0]);
	}
	
	
	/**
	 * 判断各个过滤是否有其他过滤影响
	 * @param filterFieldSet
	 * @param filteringIndex 当前正在接收用户操作的过滤索引(与filterIndexArray中的值对应)
	 * @param filterIndexArray 过滤字段索引对照
	 * @return isFilteredByOthersArray
	 */
	private boolean[] isFilteredByOthers(FilterFieldSet filterFieldSet, Integer[] filterIndexArray, int filteringIndex) {
		// Indexed like filterIndexArray. Filter i is marked when another valid filter is the one
		// being operated on or is not fully selected; e.g. with indices [0, 2, 3] and
		// filteringIndex 2, filters 0 and 3 are marked, and filter 2 only if 0 or 3 is partly
		// selected. Passing -1 never matches, so only partial selections count.
		boolean[] isFilteredByOthersArray = new boolean[filterIndexArray.length];
		for (int i = 0; i < filterIndexArray.length; i++) {
			boolean isFilteredByOthers = false;
			for (int j = 0; j < filterIndexArray.length; j++) {
				if (j != i) {
					int brotherFilterIdx = filterIndexArray[j];
					
					if (brotherFilterIdx == filteringIndex) {
						isFilteredByOthers = true;
						break;
					}
					
					// 判断是否有其他过滤影响自己
					AbstractAnalyticalFilter brotherFilter = filterFieldSet.getFilters().get(j);
					if (!brotherFilter.isFullValue()) {
						isFilteredByOthers = true;
						break;
					}
				}
			}
			isFilteredByOthersArray[i] = isFilteredByOthers;
		}
		
		return isFilteredByOthersArray;
	}
	
	/**
	 * 
	 * @param model
	 * @param filterFieldSet
	 * @param isNeeded
	 * @return
	 * @throws AnalysisException
	 */
	private List<IPreparedValueFruit> runForAllPreparedValues(
												AnalyticalModel model
												, FilterFieldSet filterFieldSet
												, boolean[] isNeeded
												,TableView tv) throws AnalysisException {
		// Null only when no valid filter is left; christmas then runs its loops zero times and
		// never reads it.
		if (filterFieldSet == null || filterFieldSet.getFieldCount() == 0) {
			return null;
		}
		
		// Only needed fields are checked; if none is needed the flag stays true and the pull-down
		// branch fills the list with nulls.
		boolean isEachCanPullDown = true;
		for (int i = 0; i < filterFieldSet.getFieldCount(); i++) {
			if (!isNeeded[i]) {
				continue;
			}
			
			AnalyticalField field = filterFieldSet.getField(i);
			if (!field.isCanPullDown()) {
				isEachCanPullDown = false;
				break;
			}
		}
		
		List<IPreparedValueFruit> allPvfs;
		// Pull-down fetches each needed field separately; one needed field that cannot pull down
		// switches everything to a single engine run over the model.
		if (isEachCanPullDown) {
			allPvfs = new ArrayList<IPreparedValueFruit>();
			FilterDomain filterDomain = new FilterDomain(getDataSourceCreator(), getI18nContext());
			for (int i = 0; i < filterFieldSet.getFieldCount(); i++) {
				if (!isNeeded[i]) {
					// A null keeps the list aligned with field positions.
					allPvfs.add(null);
					continue;
				}
				
				AnalyticalField field = filterFieldSet.getField(i);
				IPreparedValueFruit allPvf = filterDomain.getAllPreparedValueByPullDown(field);
				allPvfs.add(allPvf);
			}
		} else {
			EngineRunnerForFilterPreparedValue runnerForAll = EngineRunnerFactory
					.createEngineRunnerForFilterPreparedValue(getDataSourceCreator(), model);
			runnerForAll.setI18nContext(getI18nContext());
			ICorrespondent correspondent = null;
			try {
				correspondent = createExecutingCorrespondent();
				
				try {
					// A ceiling hit is not rethrown: the warning is set only when the main run
					// left none, and the fruits the runner holds are still returned below.
					runnerForAll.run(correspondent);
				} catch (ConfigCeilingException ex) {
					if (tv.getWarning() == null) {
						tv.setWarning(Messages.getLangMessage(getI18nContext()
								, "tooLargeDataToGetPreparedValue"
								, 
								"由于维度成员数量超出引擎处理限制，某些筛选器的备选值可能不准确。"));
					}
				}
				
				
			} finally {
				destroyExecutingCorrespondent(correspondent);
			}
			allPvfs = runnerForAll.getPreparedValueFruits();
		}
		
		return allPvfs;
	}
	
	
	
	
	/**
	 * 正在过滤某个维度后续可以调用此方法，而不是execute
	 * <pre>
	 * 特殊设计的过滤方法。禁用过滤自身级联约束，再依次填充关联过滤字段的备选值。
	 * 
	 * 1、禁用当前被过滤的过滤字段的级联
	 * 2、跳过当前正在过滤的过滤字段
	 * 3、所有与filterIndexArray的值有对应关系的且isFilteredByOthersArray存在true才填备选值
	 * 
	 * </pre>
	 * @param model
	 * @return ResultWrapper 与过滤字段对应
	 * @throws AnalysisException
	 */
	public ResultWrapper filtering(
						AnalyticalModel model
					, AdditionalFilters additionalFilters
					, int filteringIndex) 
					throws AnalysisException {
		
		// Same path as christmas, but without meta verification and without catching
		// ConfigCeilingException, which reaches the caller.
		fireMilestoneEvent(Milestone.BEGIN);
		
		AnalyticalModel filterModel = model.copy();
		
		/** 1. 关联过滤并合并模型 */
		if (additionalFilters != null) {
			AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
			afd.mergeIntoLonger(model, additionalFilters); // 不会刻意修改传递参数
			
			afd.mergeOnlyParametersInto(filterModel, additionalFilters);
		}
				
		/** 2. 引擎计算 */
		fireMilestoneEvent(Milestone.ENGINE_START);
		
		EngineRunner runner = createEngineRunner(model);
		runner.setI18nContext(getI18nContext());
		
		/** 3. 触发状态监视 */
		ICorrespondent correspondent = null;
		TableView tv;
		try {
			correspondent = createExecutingCorrespondent();
			
			AbstractEngine engine = runner.run(correspondent);
			fireMilestoneEvent(Milestone.ENGINE_FINISH, KEY_ENGINE, engine);
			/** 4. 加工生成结果序列 */
			fireMilestoneEvent(Milestone.FLAT_START);
			
			correspondent.sendProgressOfVisualEngine();
			
			tv = flat(model, runner.getModelAssistantStructure(), engine, correspondent);
			
			correspondent.logProgressFinished();
			
			fireMilestoneEvent(Milestone.FLAT_FINISH);
			
			collectMemoryInfo(correspondent);
			
			engine = null;
		} finally {
			destroyExecutingCorrespondent(correspondent);
		}
		
		
		/** 5. 获得所有过滤字段 */ 
		FilterFieldSet filterFieldSet = filterModel.getFilterFieldSet();
		List<AbstractPreparedValue> pvs = new ArrayList<AbstractPreparedValue>(
				filterFieldSet.getFieldCount()); // 与全字段集合对应的取值信息
		// No selected values are computed here, so null is passed and only the cleaned indices are
		// kept.
		Integer[] filterIndexArray = cleanInvalidFilterFieldForPrepareValues(filterFieldSet, pvs, null);
		
		// 过滤明细：与filterIndexArray有对应关系，代表各个过滤器是否受到其他过滤器充分的级联影响
		// EX：求相关业务、去价税合计受客户应收金额变化（级联）影响
		boolean[] isFilteredByOthersArray = isFilteredByOthers(filterFieldSet, filterIndexArray, filteringIndex); // PV:PreparedValue
		
		
		// Only cascaded filters other than the one being operated on are refilled; every other
		// valid entry stays null in the returned list.
		for (int i = 0; i < filterIndexArray.length; i++) {
			int filterIdx = filterIndexArray[i]; // 过滤表(filterFieldSet) 与 画板表（filters）的索引对应关系
			
			// The operated filter keeps a null entry; its own candidates are not recomputed.
			if (filterIdx == filteringIndex) { // 此过滤字段是正在过滤而产生的
				continue;
			}
			
			boolean isFilteredByOthers = isFilteredByOthersArray[i]; // 判断是否有其他过滤影响自己
			AbstractAnalyticalFilter filter = filterFieldSet.getFilters().get(i);
			
			AbstractPreparedValue pv;
			// When filteringIndex belongs to a valid filter, every other valid filter is marked,
			// so isAffected alone decides whether it is refilled.
			if (isFilteredByOthers && filter.isAffected()) { // 判断是否有其他过滤影响自己
				AnalyticalField field = filterFieldSet.getFields().get(i);
				FilterDomain filterDomain = new FilterDomain(getDataSourceCreator(), getI18nContext());
				IPreparedValueFruit relativedPvf = filterDomain.getRelativedPreparedValue(filterModel, field);
				pv = relativedPvf.getPreparedValue();
				pvs.set(filterIdx, pv);
			}
			
		}
		
		fireMilestoneEvent(Milestone.END);
		
		collectCpuInfo();
		
		// 将执行结果汇总封装，并返回
		ResultWrapper wrapper = new ResultWrapper();
		// Unlike christmas, no filter selected values are set on this wrapper.
		wrapper.setTableView(tv);
		wrapper.setFilterPreparedValues(pvs);
		return wrapper;
	}
	
	/**
	 * <pre>
	 * 执行分析模型并加工结果序列。
	 * 
	 * 1、过滤字段中存在度量归约时，转由christmas处理（同时计算过滤字段备选值）。
	 * 2、否则只合并关联过滤并执行引擎，返回的过滤备选值序列为空。
	 * 
	 * </pre>
	 * 
	 * @param model
	 * @param additionalFilters
	 * @return
	 * @throws AnalysisException
	 */
	public ResultWrapper execute(AnalyticalModel model
							, AdditionalFilters additionalFilters)
							throws AnalysisException {
		
		// A measure filter with an aggregation needs the christmas path; scope checking is off, so
		// meta is not verified and selected values come back null.
		if (hasFilterRelativeAggregation(model)) { // 有归约需求，则按归约的方式处理 
			return christmas(model, additionalFilters, false);
		}
		
		/** 1. 关联过滤并合并模型 */
		if (additionalFilters != null) {
			// Only the engine model is merged; no filter model is built because no prepared values
			// are computed.
			AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
			afd.mergeIntoLonger(model, additionalFilters); // 不会刻意修改传递参数
		}
		
		// BEGIN fires after the merge here, unlike christmas and filtering, so merge time falls
		// before BEGIN.
		fireMilestoneEvent(Milestone.BEGIN); // Milestone.BEGIN
		
		/** 2. 引擎计算 */
		fireMilestoneEvent(Milestone.ENGINE_START);
		
		EngineRunner engineRunner = createEngineRunner(model);
		engineRunner.setI18nContext(getI18nContext());
		
		ICorrespondent correspondent = null;
		TableView tv;
		try {
			correspondent = createExecutingCorrespondent();
			AbstractEngine engine = engineRunner.run(correspondent);
			fireMilestoneEvent(Milestone.ENGINE_FINISH, KEY_ENGINE, engine);
			
			/** 3. 加工生成结果序列 */
			fireMilestoneEvent(Milestone.FLAT_START);
			
			correspondent.sendProgressOfVisualEngine();
					
			tv = flat(model, engineRunner.getModelAssistantStructure(), engine, correspondent); // 流转化计算
			
			correspondent.logProgressFinished();
			
			fireMilestoneEvent(Milestone.FLAT_FINISH); // Milestone.FLAT_FINISH
			
			collectMemoryInfo(correspondent);
			
			engine = null;
		} finally {
			destroyExecutingCorrespondent(correspondent);
		}
		
		
		fireMilestoneEvent(Milestone.END); // Milestone.END
		
		collectCpuInfo();
		
		// 将执行结果汇总封装，并返回
		ResultWrapper wrapper = new ResultWrapper();
		wrapper.setTableView(tv);
		// An empty list, not null: this path computes no prepared values.
		wrapper.setFilterPreparedValues(new ArrayList<AbstractPreparedValue>());
		return wrapper;
	}
	
	
	/**
	 * 
	 * @param model
	 * @return
	 */
	protected boolean isOutputingLeftHeadMergeBlocks(AnalyticalModel model) {
		// Rows holding a parent-child dimension turn off left-head block merging; any other row
		// layout turns it on.
		boolean isTreeExist = isParentChildDimentionAtRow(model); // 及树报表不合并左表头
		return !isTreeExist;
	}
	
	/**
	 * 
	 * @param model
	 * @param mas
	 * @return
	 */
	protected final AbstractFlatBuilder createFlatBuilder(AnalyticalModel model
								, ModelAssistantStructure mas) {
		// The coupler chosen by chart type supplies both the assistant structure parser and the
		// builder.
		AbstractChartTypeCoupler ctc = ChartTypeComposerFactory
				.getInstance(model.getChartType());
		
		// A null mas comes from the ConfigCeilingException path, where no runner structure exists,
		// so it is parsed from the model.
		mas = mas == null ? ctc.parseAssistantStructure(model) : mas;
		
		AbstractFlatBuilder flatBuilder = ctc.createFlatBuilder();
		flatBuilder.setContext(getI18nContext(), getSkinName());
		flatBuilder.setOutputtingLeftHeadMergeBlocks(isOutputingLeftHeadMergeBlocks(model)); 
		flatBuilder.setModel(model, mas);
		return flatBuilder;
	}
	
	/**
	 * 
	 * @param model
	 * @param mas
	 * @param engine
	 * @param correspondent
	 * @return
	 * @throws AnalysisException
	 */
	protected final TableView flat(AnalyticalModel model
								, ModelAssistantStructure mas
								, IEngineOutput engine
								, ICorrespondent correspondent) throws AnalysisException {
		
		AbstractFlatBuilder flatBuilder = createFlatBuilder(model, mas);
		
		if (_outputMaxColumns > 0) { 
			flatBuilder.setTableMaxColumns(_outputMaxColumns);
		}
		
		// The engine output is attached before flat runs, and the view is read only after it.
		flatBuilder.setEngineOutputer(engine);
		flatBuilder.flat(correspondent);
		TableView tv = flatBuilder.getTableView();
		
		// Caching sits inside flat, so it covers all three execution paths but not the
		// ConfigCeilingException view, which bypasses flat.
		if (isExhibitionCacheable()) {
			cache(model, tv);
		}
		
		return tv;
	}
	
	/**
	 * 
	 * @param model
	 * @param tv
	 */
	private void cache(AnalyticalModel model, TableView tv) {
		// Rows are left-head entries; columns add the first left-head row's width to the number of
		// top-head entries, e.g. 3 left columns and 7 top entries give 10.
		int rows = tv.getLeftHead().size();
		int leftColumnCount = rows > 0 ? tv.getLeftHead().get(0).length : 0;
		int bodyColumnCount = tv.getTopHead().size();
		int columns = leftColumnCount + bodyColumnCount;
		// Empty views are not cached, which also keeps the division by columns below from hitting
		// zero.
		if (rows == 0 || columns == 0) {
			return;
		}
		
		IExhibitionCacheWriter cacheWriter = getDataSourceCreator()
			.createExhibitionCacheWriter(_User_context);
		
		PostExecuteDomain postExecuteDomain = new PostExecuteDomain();
		
		// Tree views are cached with their expand states and left column count instead of fixed
		// row parts.
		if (isParentChildDimentionAtRow(model)) {
			List<TreeExpandState> treeExpandStates = model.getTreeExpandStates();
			postExecuteDomain.cacheTreeExhibition(cacheWriter, tv, treeExpandStates, leftColumnCount);
		} else {
			// The first part targets about 25600 cells, clamped to 100..10000 rows, and each later
			// part is a tenth of it clamped to 100..1000. E.g. 10 columns give 2560 and 256; 2
			// give 10000 and 1000; 500 give 100 and 100.
			int firstPartRows = Math.max(100, Math.min(10000, 25600 / columns)); 
			int everyPartRows = Math.max(100, Math.min(1000, firstPartRows / 10));
			
			// Charts other than Table and HeatMap get smaller parts: each value is divided by ten,
			// then the first is clamped to 20..100 and the later ones to 10..50; e.g. 2560 and 256
			// become 100 and 25.
			if (ChartType.Table != model.getChartType()
					&& ChartType.HeatMap != model.getChartType()) {
				firstPartRows = Math.max(20, Math.min(100, firstPartRows / 10));
				everyPartRows = Math.max(10, Math.min(50, everyPartRows / 10));
			}
			
			
			postExecuteDomain.cacheNormalExhibition(cacheWriter, tv, firstPartRows, everyPartRows);
		}
	}


	
	/**
	 * 
	 * @param model
	 * @return
	 */
	private boolean isParentChildDimentionAtRow(AnalyticalModel model) {
		// True as soon as any row field is a parent-child dimension; a row with no fields gives
		// false.
		for (AnalyticalField field : model.getRow().getFields()) {
			if (field.isParentChildDimension()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @description 是否与过滤字段相关的归约
	 * @param model
	 * @return
	 */
	private boolean hasFilterRelativeAggregation(AnalyticalModel model) {
		// A null or empty filter set means no aggregation; otherwise any measure filter field with
		// a non-null aggregation sends execute down the christmas path.
		FilterFieldSet filterFieldSet = model.getFilterFieldSet();
		if (filterFieldSet == null || filterFieldSet.getFieldCount() <= 0) {
			return false;
		}
		
		List<AnalyticalField> fields = filterFieldSet.getFields();
		for (AnalyticalField field : fields) {
			if (field.isMeasure() // 度量
				&& field.getAggregation() != null) { // 指定逻辑
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * <pre>
	 * 取中间路标.
	 * 注意：这仅仅是记录路标，不存储附加数据。
	 * </pre>
	 * @param lastTime 上一个时间戳
	 * @param collection 依次向后追加与上一个时间戳的间隔毫秒数
	 * @return 当前毫秒时间戳
	 */
	private long timestmp(long lastTime, List<Integer> collection) {
		// The gap is cast to int; e.g. a previous stamp of 1000 and now 1250 appends 250 and
		// returns 1250, which becomes the next lastTime.
		long time = System.currentTimeMillis();
		collection.add((int) (time - lastTime));
		return time;
	}
	
	/**
	 * @param correspondent
	 */
	protected final void collectMemoryInfo(ICorrespondent correspondent) {
		// Relies on _performanceInfo created by the BEGIN event each caller fires first; a null
		// correspondent leaves the memory entries untouched.
		if (correspondent != null) {
			Map<String, Object> map = correspondent.getPerformanceInfo();
			_performanceInfo.put(PERFORMACE_MEM_ALL, map.get("all"));
			_performanceInfo.put(PERFORMACE_MEM_DETAIL, map.get("detail"));
		}
	}
	
	protected final void collectCpuInfo() {
		// Latest milestone stamp minus start stamp, which equals the sum of the recorded gaps;
		// e.g. gaps 5, 120, 2, 40 and 3 give 170.
		_performanceInfo.put(PERFORMACE_CPU_ALL, _milestoneTime - _startTime);
		// The list itself is stored, so later milestone events on this instance keep appending to
		// the map's detail value.
		_performanceInfo.put(PERFORMACE_CPU_DETAIL, _timeCollection);
	}
}
