/*
 * Fetches values for a related filter field of a longer model on a direct data source. The
 * constructor forwards the target related-mode field to the base runner and keeps the provider.
 * initCalculationStrategy later combines the provider with the engine to build the strategy and
 * skips dimension subtotals.
 */
package com.dornemex.abi.core.engine.runner.longer.direct;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForRelativedFilterPreparedValue;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DirectEngineRunnerForRelativedFilterPreparedValue extends
		EngineRunnerForRelativedFilterPreparedValue {

	/**
	 * Read only by initCalculationStrategy; it is assigned after the super call returns, so it is
	 * unset while the base constructor runs.
	 */
	IDirectDataSourceProvider dataSourceInfoProvider;
	
	public DirectEngineRunnerForRelativedFilterPreparedValue(
			IDirectDataSourceProvider dataSourceInfoProvider,
			IDataSourceVisitor dataSourceVisitor, AnalyticalModel model,
			AnalyticalField targetRelativeModeField) {
		super(dataSourceVisitor, model, targetRelativeModeField);
		this.dataSourceInfoProvider = dataSourceInfoProvider;
	}

	@Override
	protected void initCalculationStrategy(AbstractEngine engine) {
		CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,dataSourceInfoProvider);
		engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
		engine.setSkipDimensionSubtotal(true);
	}

}
