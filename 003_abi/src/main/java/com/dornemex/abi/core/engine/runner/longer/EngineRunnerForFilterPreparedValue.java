/*
 * Builds an engine run that gathers candidate values for filter fields. Each constructor works on
 * a copy of the model. One constructor drops the whole filter set and targets a single field. The
 * other targets every filter field of the original model and reshapes the copy depending on
 * whether any filter field is a measure. Row, column and mark fields removed from the copy are
 * kept in _abandonedFields and passed to the engine in initEngine. Gainers that can be pushed down
 * are filled by pullDown through a data-source channel, and the rest go to the engine.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.DataSourceGreenChannel;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.exception.FormulaExecutingException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EngineRunnerForFilterPreparedValue
		extends AbstractEngineRunnerForFilterPreparedValue {
	// 从克隆模型中清空的行、列、标记字段，由引擎作为附加字段使用
	private List<AnalyticalField> _abandonedFields;

	public EngineRunnerForFilterPreparedValue(IDataSourceVisitor dataSourceVisitor, AnalyticalModel model) {
		super(dataSourceVisitor);
		setModel(cloneAndRemoveFilterFromModel2(model));
		// Target fields are read from the original model rather than the clone, because the
		// clone's filter set may already have been set to null.
		setTargetFilterFields(model.getFilterFieldSet().getFields());
	}

	public EngineRunnerForFilterPreparedValue(IDataSourceVisitor dataSourceVisitor, AnalyticalModel model, AnalyticalField field) {
		super(dataSourceVisitor);
		setModel(cloneAndRemoveFilterFromModel1(model));
		setTargetFilterField(field);
	}

	/**
	 * 本方法会克隆分析模型，并且清空筛选器字段集，返回克隆结果
	 */
	private AnalyticalModel cloneAndRemoveFilterFromModel1(AnalyticalModel model) {
		// Only the copy is changed, so the caller's model keeps its filters.
		AnalyticalModel noFilterModel = model.copy();
		noFilterModel.setFilterFieldSet(null);
		return noFilterModel;
	}
	
	/**
	 * 克隆分析模型：如果筛选器字段中包含度量，则清空筛选器字段集；
	 * 否则清空行、列、标记字段（记录为附加字段），并在存在不能下推的字段时禁用所有筛选器的下推
	 */
	private AnalyticalModel cloneAndRemoveFilterFromModel2(AnalyticalModel model) {
		// 克隆分析模型
		AnalyticalModel clonedModel = model.copy();
		// 是否包含度量字段
		boolean isAnyPreparedValueGainedByCube = false;
		// 是否包含不能下推的字段
		boolean isAnyPreparedValueGainedByDs = false;
		
		FilterFieldSet filterFieldSet = clonedModel.getFilterFieldSet();
		int fieldCount = filterFieldSet.getFieldCount();
		// The loop only ORs two flags over all filter fields; for example, fields [sales as a
		// measure, city not pushable] set both flags to true, and the measure flag takes
		// precedence below.
		for (int i = 0; i < fieldCount; i++) {
			AnalyticalField field = filterFieldSet.getField(i);
			// 是否为度量字段
			boolean isMeasure = field.isMeasure();
			// 是否能够下推
			boolean isOthers = field.isCanPullDown();
			// 度量字段的备选值由引擎获取
			boolean isGainedByCube = isMeasure;
			// 不能下推的字段的备选值由数据源获取
			boolean isGainedByDs = !isOthers;
			
			isAnyPreparedValueGainedByCube = isGainedByCube || isAnyPreparedValueGainedByCube;
			isAnyPreparedValueGainedByDs = isGainedByDs || isAnyPreparedValueGainedByDs;
		}
		// In the measure case the row, column and mark fields are kept and _abandonedFields is not
		// set.
		if (isAnyPreparedValueGainedByCube) {
			// 包含度量筛选字段时，剔除全部筛选条件
			clonedModel.setFilterFieldSet(null);
		}
		else {
			if (isAnyPreparedValueGainedByDs) {
				// 存在不能下推的筛选器字段时，禁用所有筛选器的下推
				Iterator<AbstractAnalyticalFilter> iterator = filterFieldSet.getFilters().iterator();
				while (iterator.hasNext()) {
					AbstractAnalyticalFilter filter = iterator.next();
					// Pushdown is disabled on every filter in the clone, not only on the ones
					// whose field cannot be pushed down.
					filter.forcedPullDownDisabled();
				}
			}
			// 清空行、列、标记字段，并记录为附加字段
			List<AnalyticalField> abandonedFields = new ArrayList<AnalyticalField>();
			// The fields are collected before the lists are cleared, and addAll copies the
			// references, so clearing the model lists afterwards leaves abandonedFields filled.
			abandonedFields.addAll(clonedModel.getRow().getFields());
			abandonedFields.addAll(clonedModel.getColumn().getFields());
			abandonedFields.addAll(clonedModel.getMarkFieldSet().getFields());
			_abandonedFields = abandonedFields;
			clonedModel.getRow().getFields().clear();
			clonedModel.getColumn().getFields().clear();
			clonedModel.getMarkFieldSet().getFields().clear();
			// Mark types are cleared together with the mark fields.
			clonedModel.getMarkFieldSet().getMarkTypes().clear();
		}
		return clonedModel;
	}
	
	@Override
	protected void setupProgresser(ICorrespondent correspondent) {
		String usage = Messages.getLangMessage(getI18nContext(), "execProgressOfFilterPreparedValue", "准备筛选器");
		correspondent.setProgressOfCubeEngineUsage(usage);
	}

	@Override
	protected void initEngine(AbstractEngine engine) {
		// The null check covers both constructors' paths in which no fields were abandoned.
		if (_abandonedFields != null)
			engine.addAdditionalFields(_abandonedFields);
		// The additional fields are registered before the inherited engine setup runs.
		super.initEngine(engine);
	}

	@Override
	protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
		applyAppointedFilterFieldToMeasuresSafely(dimensionFields, measureFields);
	}

	@Override
	public void initGainers(AbstractEngine engine, List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) throws AnalysisException {
		// The engine's calculation strategy receives initGainersInMemory as its in-memory routine,
		// together with the gainers.
		engine.getCalculationStrategy().initGainers(engine, gainers, this::initGainersInMemory);
	}
	
	private void initGainersInMemory(AbstractEngine engine, List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) throws AnalysisException {
		// 可以下推的备选值由数据源获取，其余的由引擎获取
		List<FilterPreparedValueGainer.AbstractPreparedValueGainer> quick = null, slow = null;
		for (FilterPreparedValueGainer.AbstractPreparedValueGainer gainer : gainers) {
			if (gainer.isCanPullDown()) {
				if (quick == null)
					quick = new ArrayList<FilterPreparedValueGainer.AbstractPreparedValueGainer>();
				quick.add(gainer);
			} else {
				if (slow == null)
					slow = new ArrayList<FilterPreparedValueGainer.AbstractPreparedValueGainer>();
				slow.add(gainer);
			}
		}
		engine.setFilterPreparedValueGainer(slow);
		// 所有可以从数据源获取备选值的筛选器，从数据源通道获取
		if (quick != null) {
			pullDown(quick);
		}
	}
	
	private void pullDown(List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) throws DataTraversalException, UserStoppedException {
		// One channel is shared by all gainers, and each gainer gets its own distinct-value query
		// on its field.
		DataSourceGreenChannel greenChannel = new DataSourceGreenChannel(getDataSourceVisitor());
		for (final FilterPreparedValueGainer.AbstractPreparedValueGainer gainer : gainers) {
			AnalyticalField analyticalField = gainer.getField();
			// 从数据源获取去重值
			DataSourceGreenChannel.AbstractValueCollecter valueCollecter = new DataSourceGreenChannel.AbstractValueCollecter() {
				@Override
				public void accept(Map<String, Object> values) {
					Object value = null;
					try {
						// 采用无映射的准备备选值信息
						value = gainer.getDataGetter(null).getData(values);
					} catch (FormulaExecutingException e) {
						// ignore exception
					}
					gainer.gain(value);
				}
			};
			try {
				greenChannel.getDistinctValue(analyticalField, valueCollecter);
			} catch (AbstractDataSourceException e) {
				// Data-source failures are rethrown as a DataTraversalException, so a failure on
				// any field stops the remaining fields.
				throw DataTraversalException.createGetDistinctError(e);
			}
		}
	}
}
