/*
 * Configures the engine for runs that prepare filter values from a square model against a direct
 * data source, with or without a specific analytical field. Both constructors store the provider,
 * and initCalculationStrategy passes it to CalculationStrategyHelper to build the engine's
 * calculation strategy.
 */
package com.dornemex.abi.core.engine.runner.square.direct;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerForFilterPreparedValue;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DirectEngineRunnerForFilterPreparedValue extends EngineRunnerForFilterPreparedValue {
    /**
     * Direct data source provider, read only when the calculation strategy is built.
     */
    IDirectDataSourceProvider dataSourceInfoProvider;

    public DirectEngineRunnerForFilterPreparedValue(IDirectDataSourceProvider dataSourceInfoProvider,
            IDataSourceVisitor dataSourceVisitor, SquareModel model, II18nContext ctx) {
        super(dataSourceVisitor, model, ctx);
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    /**
     * Field-specific variant: the field goes to the superclass, and the provider is stored the
     * same way.
     */
    public DirectEngineRunnerForFilterPreparedValue(IDirectDataSourceProvider dataSourceInfoProvider,
            IDataSourceVisitor dataSourceVisitor, SquareModel model, AnalyticalField field, II18nContext ctx) {
        super(dataSourceVisitor, model, field, ctx);
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    @Override
    protected void initCalculationStrategy(AbstractEngine engine) {
        CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,
                dataSourceInfoProvider);
        engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
        // Dimension subtotals are skipped here, while DirectEngineRunner passes false to keep
        // them.
        engine.setSkipDimensionSubtotal(true);
    }

}
