/*
 * Gains values for a filter field whose choices depend on the other filters. It works on a copy of
 * the model with only that field's own filter removed, so the remaining filters still narrow its
 * values. All gainers go to the engine as relative gainers, with no split into a pull-down group.
 */
package com.dornemex.abi.core.engine.runner.square;

import com.dornemex.abi.common.i18n.II18nContext;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.FilterItem;
import com.dornemex.abi.core.model.analysis.square.SquareModel;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.List;

/**
 * 筛选取值，其字段与其他筛选字段相关
 * 取值时移除该字段自身的筛选。
 */
public class EngineRunnerForRelativedFilterPreparedValue extends AbstractEngineRunnerForFilterPreparedValue {

    public EngineRunnerForRelativedFilterPreparedValue(IDataSourceVisitor dataSourceVisitor, 
            SquareModel model, AnalyticalField factorField, II18nContext i18nCtx) {
        // The filter is removed on a copy before the base constructor sees the model.
        super(dataSourceVisitor, removeSpecifiedFilter(model, factorField),i18nCtx);
    }

    @Override
    protected void initFilter(List<AnalyticalField> dimensionFields, List<AnalyticalField> measureFields) {
        applyAppointedFilterFieldToMeasuresSafely(dimensionFields, measureFields);
    }

    @Override
    protected void initGainers(AbstractEngine engine, 
                               List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers) {
        // Every gainer, whatever its pull-down ability, is fed by the engine during the run.
        engine.setRelativedFilterPreparedValueGainer(gainers);
    }

    private static SquareModel removeSpecifiedFilter(SquareModel src, AnalyticalField factorField) {
        SquareModel target = src.copy();
        if (factorField != null) {
            List<FilterItem> filterItems = target.getFilters();
            if (filterItems != null) {
                // The loop walks backwards so that removing an item by index does not shift the
                // items still to be checked. Every match is removed: for items [F, Y, F] with
                // factor F, i=2 removes F, i=1 keeps Y, i=0 removes F, leaving [Y]. A null
                // factorField returns the copy unchanged.
                for (int i = filterItems.size() - 1; i >= 0; i--) {
                    FilterItem item = filterItems.get(i);
                    if (item.getField().isSame(factorField)) {
                        filterItems.remove(i);
                    }
                }
            }
        }
        return target;
    }

}
