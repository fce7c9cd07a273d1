/*
 * Serves the prepared values for one field's filter on a square model. It first merges any
 * additional parameters into the model, then scans the model's filter items to find the target
 * field's own filter and to see whether any other filter narrows the data. It hands those findings
 * to the inherited `getFilterPreparedValue`, which calls back into the two overridden engine
 * methods. Both overrides cast the model to `SquareModel`, call `createDataSourceVisitor()` before
 * building a runner, run it with the correspondent and return the first fruit the runner produced.
 */
package com.dornemex.abi.domain;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerFactory;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerForFilterPreparedValue;
import com.dornemex.abi.core.engine.runner.square.EngineRunnerForRelativedFilterPreparedValue;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.IQingModel;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.core.model.exhibition.common.filter.AbstractPreparedValue;
import com.dornemex.abi.monitor.ICorrespondent;

import java.util.List;

public class SquareFilterDomain extends AbstractFilterDomain {

    public SquareFilterDomain(IDataSourceCreator dataSourceCreator, II18nContext i18nCtx) {
        super(dataSourceCreator);
        setI18nContext(i18nCtx);
    }

    /**
     * Callers must pass a `SquareModel`. A null `additionalFilters` skips the merge. A model with
     * no filter list yields a null own filter and both flags false.
     */
    public AbstractPreparedValue getFilterPreparedValue(SquareModel model, AnalyticalField field,
            AdditionalFilterDomain.AdditionalFilters additionalFilters) throws AnalysisException {

        //合并参数
        if (additionalFilters != null) {
            AdditionalFilterDomain afd = new AdditionalFilterDomain(getDataSourceCreator());
            // Only parameters are merged, and they go into `model` itself, so the scan below sees
            // the merged state.
            afd.mergeOnlyParametersInto(model, additionalFilters);
        }

        boolean isFilteredByOthers = false;
        boolean isAffected = false;
        AbstractAnalyticalFilter myFilter = null;
        List<FilterItem> filterItems = model.getFilters();
        if (filterItems != null) {
            for (FilterItem item : filterItems) {
                AbstractAnalyticalFilter filter = item.getFilter();
                // If several items match the field, the last one wins for both `isAffected` and
                // `myFilter`.
                if(item.getField().isSame(field)) {
                    isAffected = filter.isAffected();
                    myFilter = filter;
                } else if(!filter.isFullValue()) {
                    isFilteredByOthers = true;
                }
            }
        }

        return super.getFilterPreparedValue(model,field,myFilter,isFilteredByOthers,isAffected);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected FilterPreparedValueGainer.IPreparedValueFruit getAllPreparedValueByEngine(IQingModel model, AnalyticalField field, ICorrespondent correspondent)
            throws AnalysisException {

        SquareModel mo = (SquareModel) model;
        // Runs before the runner is built, because the runner is created from the same data source
        // creator.
        createDataSourceVisitor();
        EngineRunnerForFilterPreparedValue runnerForAll = EngineRunnerFactory.createEngineRunnerForFilterPreparedValue(getDataSourceCreator(), mo, field, getI18nContext());
        runnerForAll.run(correspondent);
        // Only the first fruit is returned, even if the runner produced more.
        FilterPreparedValueGainer.IPreparedValueFruit pvfAll = runnerForAll.getPreparedValueFruits().get(0);
        return pvfAll;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected FilterPreparedValueGainer.IPreparedValueFruit getRelativedPreparedValue(IQingModel model, AnalyticalField field, ICorrespondent correspondent)
            throws AnalysisException {
        SquareModel mo = (SquareModel) model;
        createDataSourceVisitor();
        EngineRunnerForRelativedFilterPreparedValue runnerForRelatived = EngineRunnerFactory.createEngineRunnerForRelativedFilterPreparedValue(getDataSourceCreator(), mo, field, getI18nContext());
        // The target field is set before `run`, so the relative run knows which filter it is
        // computing values for.
        runnerForRelatived.setTargetFilterField(field);
        runnerForRelatived.run(correspondent);
        FilterPreparedValueGainer.IPreparedValueFruit pvfRelatived = runnerForRelatived.getPreparedValueFruits().get(0);
        return pvfRelatived;
    }

}
