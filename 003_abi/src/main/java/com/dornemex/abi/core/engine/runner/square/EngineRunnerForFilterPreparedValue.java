/*
 * Gathers candidate values for filter fields, working on a copy of the model with all filters
 * cleared. Gainers are split into two groups. Those that can pull down read distinct values
 * straight from the data source through a green channel during setup. The rest are handed to the
 * engine to be fed during the run. If a formula fails while reading a row, that value is treated
 * as null.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.DataSourceGreenChannel;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.exception.DataTraversalException;
import com.dornemex.abi.core.exception.FormulaExecutingException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  筛选取值执行器，它不是常规执行，执行时不带筛选条件。
 */
public class EngineRunnerForFilterPreparedValue extends AbstractEngineRunnerForFilterPreparedValue {

    public EngineRunnerForFilterPreparedValue(IDataSourceVisitor dataSourceVisitor, SquareModel model,
            II18nContext i18nCtx) {
        // A null field makes the runner target all filter fields of the model.
        this(dataSourceVisitor, model, null, i18nCtx);
    }

    public EngineRunnerForFilterPreparedValue(IDataSourceVisitor dataSourceVisitor, SquareModel model,
            AnalyticalField field, II18nContext i18nCtx) {
        // The model is copied with its filters cleared before the base constructor sees it, so
        // prepared values are gained without any filter condition.
        super(dataSourceVisitor, cloneAndRemoveFilterFromModel(model),i18nCtx);
        getModel().setFilters(null);
        if (field == null) {
            // 此设置专门给非筛选字段取值。
            setTargetFilterFields(getFilterFields());
        } else {
            // 此设置专门给筛选字段取值。
            setTargetFilterField(field);
        }
    }
    
    private static SquareModel cloneAndRemoveFilterFromModel(SquareModel model) {
        SquareModel noFilterModel = model.copy();
        noFilterModel.setFilters(null);
        return noFilterModel;
    }

    @Override
    protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
        applyAppointedFilterFieldToMeasuresSafely(dimensionFields, measureFields);
    }

    @Override
    protected void initGainers(AbstractEngine engine, 
                               List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) throws AnalysisException {
        // Both lists are created only when needed. If every gainer can pull down, slow stays null
        // and the engine receives null. For example, gainers [A pull-down, B not] give the engine
        // [B], while A is filled right away.
        List<FilterPreparedValueGainer.AbstractPreparedValueGainer> quick = null;
        List<FilterPreparedValueGainer.AbstractPreparedValueGainer> slow = null;
        for (FilterPreparedValueGainer.AbstractPreparedValueGainer gainer : gainers) {
            if (!gainer.isCanPullDown()) {
                if (slow == null) {
                    slow = new ArrayList<>();
                }
                slow.add(gainer);
            } else {
                if (quick == null) {
                    quick = new ArrayList<>();
                }
                quick.add(gainer);
            }
        }
        
        // The engine gets the slow gainers before pullDown runs, and pullDown finishes inside
        // initGainers, before the engine run.
        engine.setFilterPreparedValueGainer(slow);
        if (quick != null) {
            pullDown(quick);
        }
    }

    private void pullDown(List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) throws DataTraversalException, UserStoppedException {
        // One green channel on the visitor serves all pull-down gainers in turn.
        DataSourceGreenChannel greenChannel = new DataSourceGreenChannel(getDataSourceVisitor());
        for (FilterPreparedValueGainer.AbstractPreparedValueGainer gainer : gainers) {
            AnalyticalField analyticalField = gainer.getField();
            DataSourceGreenChannel.AbstractValueCollecter valueCollecter = new DataSourceGreenChannel.AbstractValueCollecter() {
                
                @Override
                public void accept(Map<String, Object> values) {
                    Object value;
                    try {
                        value = gainer.getDataGetter(null).getData(values);
                    } catch (FormulaExecutingException e) {
                        // 取值失败时按空值处理。
                        value = null;
                    }
                    // Each distinct row value, null included, is passed to the gainer.
                    gainer.gain(value);
                }
            };
            try {
                // Distinct values are read per gainer field. A data source error becomes a
                // DataTraversalException and stops the remaining gainers.
                greenChannel.getDistinctValue(analyticalField, valueCollecter);
            } catch (AbstractDataSourceException e) {
                throw DataTraversalException.createGetDistinctError(e);
            }
        }
    }

}
