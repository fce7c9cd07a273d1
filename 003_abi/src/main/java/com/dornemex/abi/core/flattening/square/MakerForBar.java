/*
 * Feeds a bar chart into the shared column maker with the axes swapped: the Y axis holds the
 * categories and the X axis holds the measures. Series, information fields and reference lines
 * come from the bar model and its YSXNChartProperty, and scopes are gathered by a multi-series
 * collector.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Bar;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;

import java.util.List;

/**
 * 条形图的扁平化Maker
 *
 */
class MakerForBar extends AbstractSimilarColumnMaker {

    private Bar getDesignChartModel() {
        return (Bar) getModel().getChartModel();
    }

    /**
     * The cast requires the bar chart's property to be a YSXNChartProperty; any other type throws
     * ClassCastException.
     */
    private YSXNChartProperty getDesignProperty() {
        return (YSXNChartProperty) getDesignChartModel().getChartProperty();
    }

    @Override
    protected FieldSet getCategoryAxis() {
        return getDesignChartModel().getYAxis(); // 条形图x/y轴与柱图正好颠倒
    }

    @Override
    protected FieldSet getPrimaryAxis() {
        return getDesignChartModel().getXAxis(); // 条形图x/y轴与柱图正好颠倒
    }

    @Override
    protected FieldSet getSeriesFieldSet() {
        return getDesignChartModel().getSeries();
    }

    @Override
    protected FieldSet getInfomationFieldSet() {
        return getDesignChartModel().getInfomationSet();
    }

    @Override
    protected List<Refline> getReflines() {
        return getDesignProperty().getReflines();
    }

    @Override
    protected AbstractSimilarColumnMaker.AbstractScopeCollector createScopeCollector(int categoryCount) {
        // categoryCount is not used, because this collector is built without a size.
        return new AbstractSimilarColumnMaker.MultiSeriesScopeCollector();
    }
}
