/*
 * Gathers filter candidate values with respect to the other filters. The model copy keeps every
 * filter except those on the given field. initFilter delegates to the inherited
 * applyAppointedFilterFieldToMeasuresSafely. The gainers are given to the engine as related-value
 * gainers rather than being pulled down from the data source.
 */
package com.dornemex.abi.core.engine.runner.longer;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.i18n.Messages;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.core.model.analysis.longer.FilterFieldSet;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.monitor.ICorrespondent;

import java.util.List;

public class EngineRunnerForRelativedFilterPreparedValue
		extends AbstractEngineRunnerForFilterPreparedValue {
	
	public EngineRunnerForRelativedFilterPreparedValue(
			IDataSourceVisitor dataSourceVisitor, AnalyticalModel model, AnalyticalField field) {
		super(dataSourceVisitor);
		setModel(removeSpecifiedFilter(model, field));
	}
	
	@Override
	protected void setupProgresser(ICorrespondent correspondent) {
		String usage = Messages.getLangMessage(getI18nContext(),
				"execProgressOfRelativedFilterPreparedValue", "获取相关备选值");
		correspondent.setProgressOfCubeEngineUsage(usage);
	}

	@Override
	protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
		applyAppointedFilterFieldToMeasuresSafely(dimensionFields, measureFields);
	}
	
	@Override
	protected void initGainers(AbstractEngine engine, List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) {
		engine.setRelativedFilterPreparedValueGainer(gainers);
	}

	private static AnalyticalModel removeSpecifiedFilter(AnalyticalModel src, AnalyticalField field) {
		AnalyticalModel model = src.copy();
		// With a null field, the copy is returned with all of its filters.
		if (field != null) {
			FilterFieldSet filterFieldSet = model.getFilterFieldSet();
			List<AbstractAnalyticalFilter> filters = filterFieldSet.getFilters();
			List<AnalyticalField> fields = filterFieldSet.getFields();
			// The walk goes backwards so that removing index i does not shift the lower indices
			// still to be visited. Fields and filters are parallel lists, so both lose the same
			// index. Every isSame match is removed; for example, matches at 1 and 3 out of 4
			// entries leave the original entries 0 and 2.
			for (int i = fields.size() - 1; i >= 0; i--) {
				AnalyticalField filterField = fields.get(i);
				if (filterField.isSame(field)) {
					fields.remove(i);
					filters.remove(i);
				}
			}
		}
		return model;
	}
}
