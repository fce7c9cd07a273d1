/*
 * Configures an engine run over a square model against a direct data source. The provider given at
 * construction is handed to CalculationStrategyHelper to build the engine's calculation strategy,
 * and it is also returned as the run's data source info provider.
 */
package com.dornemex.abi.core.engine.runner.square.direct;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.square.EngineRunner;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DirectEngineRunner extends EngineRunner {
    /**
     * Kept so that one provider feeds both the strategy helper and resolveDataSourceInfoProvider.
     */
    IDirectDataSourceProvider dataSourceInfoProvider;

    public DirectEngineRunner(IDataSourceVisitor dataSourceVisitor, IDirectDataSourceProvider dataSourceInfoProvider,
            SquareModel model, II18nContext ctx) {
        super(dataSourceVisitor, model, ctx);
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    @Override
    protected void initCalculationStrategy(AbstractEngine engine) {
        CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,
                dataSourceInfoProvider);
        engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
        // This runner keeps dimension subtotals, while the filter-value and linkage runners pass
        // true to skip them.
        engine.setSkipDimensionSubtotal(false);
    }

    @Override
    protected IDirectDataSourceProvider resolveDataSourceInfoProvider() {
        return dataSourceInfoProvider;
    }

}
