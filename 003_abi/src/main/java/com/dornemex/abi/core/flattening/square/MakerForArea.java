/*
 * Feeds an area chart into the shared line-style maker: the X axis supplies categories, the Y axis
 * supplies the primary measures, and series, information fields and reference lines come from the
 * chart model. Unlike the column and bar makers, it uses a stacked scope collector sized by the
 * category count and draws its palette at 0.7 alpha.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Area;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

import java.util.List;

/**
 * 面积图 {@link Area} 的扁平化 Maker
 *
 */
class MakerForArea extends AbstractSimilarLineMaker {

    private Area getDesignChartModel() {
        return (Area) getModel().getChartModel();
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
        // The cast requires the area chart's property to be an XSYNChartProperty; any other type
        // throws ClassCastException.
        XSYNChartProperty property = (XSYNChartProperty) getDesignChartModel().getChartProperty();
        return property.getReflines();
    }

    @Override
    protected AbstractSimilarColumnMaker.AbstractScopeCollector createScopeCollector(int categoryCount) {
        // The collector receives categoryCount, which the column and bar makers ignore.
        return new AbstractSimilarColumnMaker.StackedScopeCollector(categoryCount);
    }

    @Override
    protected float getPaletteTranslucenceAlpha() {
        // 面积图颜色半透明
        return 0.7f;
    }
}
