/*
 * Configures the shared column-style flattening for a percent stacked column chart. Categories
 * come from the design's X axis, values from its Y axis, and series, information fields and
 * reference lines from the PercentStackedColumn model and its XSYN property. It gathers scopes
 * with the stacked collector and differs from the percent stacked bar maker only in which axis
 * carries the categories and which property type it reads.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedColumn;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

import java.util.List;

/**
 * 百分比堆积柱形图的数据加工策略。
 */
class MakerForPercentStackedColumn extends AbstractSimilarColumnMaker {
    /**
     * 创建一个display视图。
     */
    MakerForPercentStackedColumn() {
        super();
    }

    /*====================================================
     * 扁平化辅助方法
     *===================================================*/

    private PercentStackedColumn getDesignChartModel() {
        return (PercentStackedColumn) getModel().getChartModel();
    }

    private XSYNChartProperty getDesignProperty() {
        // The cast assumes an XSYN property; any other property type fails here with a
        // ClassCastException.
        return (XSYNChartProperty) getDesignChartModel().getChartProperty();
    }

    @Override
    protected FieldSet getCategoryAxis() {
        // X supplies the categories and Y, below, supplies the values.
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

    /*====================================================
     * 其他相关方法
     *===================================================*/

    @Override
    protected AbstractScopeCollector createScopeCollector(int categoryCount) {
        // A new stacked collector for each call, sized by the category count passed in.
        return new StackedScopeCollector(categoryCount);
    }
}
