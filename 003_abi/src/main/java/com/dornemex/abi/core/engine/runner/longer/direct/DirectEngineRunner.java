/*
 * Runs a longer-model analysis against a direct data source. It differs from the base runner only
 * in how the engine's calculation strategy is built: the provider given at construction goes to
 * CalculationStrategyHelper, and dimension subtotals are kept.
 */
package com.dornemex.abi.core.engine.runner.longer.direct;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.longer.EngineRunner;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DirectEngineRunner extends EngineRunner {
	IDirectDataSourceProvider dataSourceInfoProvider;
	public DirectEngineRunner(IDataSourceVisitor dataSourceVisitor, IDirectDataSourceProvider dataSourceInfoProvider, AnalyticalModel model) {
		super(dataSourceVisitor, model);
		this.dataSourceInfoProvider = dataSourceInfoProvider;
	}
	@Override
	protected void initCalculationStrategy(AbstractEngine engine) {
		CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,dataSourceInfoProvider);
		engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
		// Passing false keeps dimension subtotals, while the filter, linkage and related-filter
		// direct runners pass true.
		engine.setSkipDimensionSubtotal(false);
	}
}
