/*
 * Supplies the stacked bar chart's field sets to the shared column-like maker. The design's Y axis
 * holds the categories and its X axis the values, the reverse of MakerForStackedColumn, and value
 * scopes are gathered with a StackedScopeCollector.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.StackedBar;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;

import java.util.List;

/**
 * 条形图数据压平器
 */
class MakerForStackedBar extends AbstractSimilarColumnMaker {


    private StackedBar getDesignChartModel() {
        return (StackedBar) getModel().getChartModel();
    }

    /**
     * Reflines are read from this property, so the cast must hold for a YSXNChartProperty.
     */
    private YSXNChartProperty getDesignProperty() {
        return (YSXNChartProperty) getDesignChartModel().getChartProperty();
    }

    @Override
    protected FieldSet getCategoryAxis() {
        // Categories come from the Y axis and values from the X axis, mirroring the stacked column
        // maker.
        return getDesignChartModel().getYAxis();
    }

    @Override
    protected FieldSet getPrimaryAxis() {
        return getDesignChartModel().getXAxis();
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
        // stacked column maker uses.
        return new StackedScopeCollector(categoryCount);
    }
}
