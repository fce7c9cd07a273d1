/*
 * Fetches enumeration values for the filter editor from a longer model on a direct data source.
 * Both constructors store the provider for initCalculationStrategy, and only the four-argument one
 * passes a target filter field to the base runner. The strategy is built from the engine and the
 * provider, and dimension subtotals are skipped.
 */
package com.dornemex.abi.core.engine.runner.longer.direct;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForFilterPreparedValue;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

/**
 * 
 * 作用：取筛选编辑器树的模型的枚举值而设置的运行器
 * 
 */
public class DirectEngineRunnerForFilterPreparedValue extends
		EngineRunnerForFilterPreparedValue {

	/**
	 * Provider used only when building the calculation strategy; each constructor assigns it after
	 * the super call returns.
	 */
	IDirectDataSourceProvider dataSourceInfoProvider;
	
	public DirectEngineRunnerForFilterPreparedValue(
			IDirectDataSourceProvider dataSourceInfoProvider,
			IDataSourceVisitor dataSourceVisitor, 
			AnalyticalModel model) {
		super(dataSourceVisitor, model);
		this.dataSourceInfoProvider = dataSourceInfoProvider;
	}
	
	public DirectEngineRunnerForFilterPreparedValue(
			IDirectDataSourceProvider dataSourceInfoProvider,
			IDataSourceVisitor dataSourceVisitor, 
			AnalyticalModel model,
			AnalyticalField targetFilterField) {
		super(dataSourceVisitor, model, targetFilterField);
		this.dataSourceInfoProvider = dataSourceInfoProvider;
	}
	
	@Override
	protected void initCalculationStrategy(AbstractEngine engine) {
		CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,dataSourceInfoProvider);
		engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
		engine.setSkipDimensionSubtotal(true);
	}

}
