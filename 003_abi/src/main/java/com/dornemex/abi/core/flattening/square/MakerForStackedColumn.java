/*
 * Supplies the stacked column chart's field sets to the shared column-like maker. The design's X
 * axis holds the categories and its Y axis the values, and value scopes are gathered with a
 * StackedScopeCollector.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.StackedColumn;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

import java.util.List;

/**堆叠柱图数据压平器
 */
class MakerForStackedColumn extends AbstractSimilarColumnMaker {

    private StackedColumn getDesignChartModel() {
        return (StackedColumn) getModel().getChartModel();
    }

    /**
     * Reflines are read from this property, so the cast must hold for an XSYNChartProperty.
     */
    private XSYNChartProperty getDesignProperty() {
        return (XSYNChartProperty) getDesignChartModel().getChartProperty();
    }

    @Override
    protected FieldSet getCategoryAxis() {
        // Categories come from the X axis and values from the Y axis, the mirror of
        // MakerForStackedBar.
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
    protected AbstractScopeCollector createScopeCollector(int categoryCount) {
        // Builds a StackedScopeCollector for the given category count, the same collector the
        // stacked bar maker uses.
        return new StackedScopeCollector(categoryCount);
    }

}
