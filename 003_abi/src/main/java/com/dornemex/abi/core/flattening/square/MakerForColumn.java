/*
 * Feeds a column chart into the shared column maker: the X axis holds the categories and the Y
 * axis holds the primary measures. Series, information fields and reference lines come from the
 * column model and its XSYNChartProperty, and scopes are gathered by a multi-series collector that
 * does not use the category count.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Column;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

import java.util.List;

/**
 * 柱图扁平化Maker
 *
 */
class MakerForColumn extends AbstractSimilarColumnMaker {

    private Column getDesignChartModel() {
        return (Column) getModel().getChartModel();
    }

    /**
     * The cast requires the column chart's property to be an XSYNChartProperty; any other type
     * throws ClassCastException.
     */
    private XSYNChartProperty getDesignProperty() {
        return (XSYNChartProperty) getDesignChartModel().getChartProperty();
    }

    @Override
    protected FieldSet getCategoryAxis() {
        return getDesignChartModel().getXAxis();
    }

    @Override
    protected FieldSet getPrimaryAxis() {
        return getDesignChartModel().getYAxis();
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
        // categoryCount is ignored here, unlike the area maker's stacked collector.
        return new AbstractSimilarColumnMaker.MultiSeriesScopeCollector();
    }
}
