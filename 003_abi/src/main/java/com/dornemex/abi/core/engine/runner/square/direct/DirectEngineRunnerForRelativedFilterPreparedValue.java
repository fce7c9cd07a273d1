/*
 * Direct data source variant of EngineRunnerForRelativedFilterPreparedValue, which always takes an
 * analytical field. The stored provider is handed to CalculationStrategyHelper to create the
 * engine's calculation strategy. Dimension subtotals are skipped, as in the filter-value and
 * linkage runners.
 */
package com.dornemex.abi.core.engine.runner.square.direct;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.pushdown.CalculationStrategyHelper;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerForRelativedFilterPreparedValue;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;

public class DirectEngineRunnerForRelativedFilterPreparedValue extends EngineRunnerForRelativedFilterPreparedValue {
    /**
     * Read only by initCalculationStrategy to build the calculation strategy.
     */
    IDirectDataSourceProvider dataSourceInfoProvider;

    public DirectEngineRunnerForRelativedFilterPreparedValue(IDirectDataSourceProvider dataSourceInfoProvider,
            IDataSourceVisitor dataSourceVisitor, SquareModel model, AnalyticalField field, II18nContext ctx) {
        // Unlike DirectEngineRunnerForFilterPreparedValue, this class offers no constructor
        // without a field.
        super(dataSourceVisitor, model, field, ctx);
        this.dataSourceInfoProvider = dataSourceInfoProvider;
    }

    @Override
    protected void initCalculationStrategy(AbstractEngine engine) {
        CalculationStrategyHelper calculationStrategyHelper = new CalculationStrategyHelper(engine,
                dataSourceInfoProvider);
        engine.setCalculationStrategy(calculationStrategyHelper.createCalculationStrategy());
        engine.setSkipDimensionSubtotal(true);
    }

}
