/*
 * Configures the shared column-style flattening for a percent stacked bar chart, which lays
 * categories along the Y axis and values along the X axis. It reads every field set from the
 * PercentStackedBar design model, takes reference lines from its YSXN property, and gathers value
 * scopes with the stacked collector sized by the category count.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.model.analysis.common.Refline;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.PercentStackedBar;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;

import java.util.List;

class MakerForPercentStackedBar extends AbstractSimilarColumnMaker {
    /**
     * 创建一个display视图。
     */
    MakerForPercentStackedBar() {
        super();
    }

    /*====================================================
     * 扁平化辅助方法
     *===================================================*/

    private PercentStackedBar getDesignChartModel() {
        return (PercentStackedBar) getModel().getChartModel();
    }

    private YSXNChartProperty getDesignProperty() {
        // The cast assumes a YSXN property; any other property type fails here with a
        // ClassCastException.
        return (YSXNChartProperty) getDesignChartModel().getChartProperty();
    }

    @Override
    protected FieldSet getCategoryAxis() {
        // The axes are swapped compared with the column makers: Y supplies the categories.
        return getDesignChartModel().getYAxis();
    }

    @Override
    protected FieldSet getPrimaryAxis() {
        // X supplies the values.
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

    /*====================================================
     * 其他相关方法
     *===================================================*/

    @Override
    protected AbstractScopeCollector createScopeCollector(int categoryCount) {
        // A new stacked collector for each call, sized by the category count passed in.
        return new StackedScopeCollector(categoryCount);
    }
}
