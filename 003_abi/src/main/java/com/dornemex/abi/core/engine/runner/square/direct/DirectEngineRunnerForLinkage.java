/*
 * Configures the engine for linkage runs over a square model against a direct data source. The
 * provider stored at construction is passed to CalculationStrategyHelper to build the engine's
 * calculation strategy, and dimension subtotals are turned off.
 */
package com.dornemex.abi.core.engine.runner.square.direct;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerForLinkage;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DirectEngineRunnerForLinkage extends EngineRunnerForLinkage {
    /**
     * The provider is read only in initCalculationStrategy.
     */
    IDirectDataSourceProvider dataSourceInfoProvider;

    public DirectEngineRunnerForLinkage(IDirectDataSourceProvider dataSourceInfoProvider,
            IDataSourceVisitor dataSourceVisitor, SquareModel model, II18nContext ctx) {
        super(dataSourceVisitor, model, ctx);
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    @Override
    protected void initCalculationStrategy(AbstractEngine engine) {
        CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,
                dataSourceInfoProvider);
        engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
        // Matches the filter-value runners, while DirectEngineRunner is the one that passes false.
        engine.setSkipDimensionSubtotal(true);
    }

}
