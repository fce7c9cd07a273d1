/*
 * Runs a longer model for linkage on a direct data source. The stored provider and the engine
 * build the calculation strategy, and dimension subtotals are skipped, unlike in
 * DirectEngineRunner, which keeps them.
 */
package com.dornemex.abi.core.engine.runner.longer.direct;

import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.longer.EngineRunnerForLinkage;
import com.dornemex.abi.core.model.analysis.longer.AnalyticalModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DirectEngineRunnerForLinkage extends EngineRunnerForLinkage {
	/**
	 * Assigned once in the constructor and read only by initCalculationStrategy, which hands it to
	 * CalculationStrategyHelper as given.
	 */
	IDirectDataSourceProvider dataSourceInfoProvider;
	
	public DirectEngineRunnerForLinkage(IDirectDataSourceProvider dataSourceInfoProvider,
											 IDataSourceVisitor dataSourceVisitor, AnalyticalModel model) {
		super(dataSourceVisitor, model);
		this.dataSourceInfoProvider = dataSourceInfoProvider;
	}

	@Override
	protected void initCalculationStrategy(AbstractEngine engine) {
		CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,dataSourceInfoProvider);
		engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
		engine.setSkipDimensionSubtotal(true);
	}

}
