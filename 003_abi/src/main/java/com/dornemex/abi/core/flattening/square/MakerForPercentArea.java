/*
 * Configures the shared line-style flattening for a percent area chart. The category axis is the
 * design's X axis, the values come from its Y axis, and the series, information fields and
 * reference lines come from the same PercentArea model and its XSYN property. Scopes are gathered
 * with the stacked collector, and areas are drawn translucent rather than opaque.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.PercentArea;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

import java.util.List;

class MakerForPercentArea extends AbstractSimilarLineMaker {
    /**
     * 创建一个display视图。
     */
    MakerForPercentArea() {
        super();
    }

    /*====================================================
     * 扁平化辅助方法
     *===================================================*/

    private PercentArea getDesignChartModel() {
        return (PercentArea) getModel().getChartModel();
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
        // The property is cast to the XSYN type, so a model holding another property type fails
        // here with a ClassCastException.
        XSYNChartProperty property = (XSYNChartProperty) getDesignChartModel().getChartProperty();
        return property.getReflines();
    }

    /*====================================================
     * 其他相关方法
     *===================================================*/

    @Override
    protected AbstractSimilarColumnMaker.AbstractScopeCollector createScopeCollector(int categoryCount) {
        // The same stacked collector the percent stacked bar and column makers use, sized by the
        // number of categories.
        return new AbstractSimilarColumnMaker.StackedScopeCollector(categoryCount);
    }

    @Override
    protected float getPaletteTranslucenceAlpha() {
        // An alpha of 0.70 instead of the opaque 1.0.
        return 0.70F;
    }
}
