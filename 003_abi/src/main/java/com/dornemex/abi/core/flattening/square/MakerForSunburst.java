/*
 * Builds a sunburst as a tree chart by configuring a TreeChartHandler and letting it read the
 * cuboid. makeChart creates the handler and passes it the i18n context, the hide-negative and
 * legend order settings, and the cuboid. It also installs an adapter that routes value formatting
 * and discrete coloring back to this maker. parseDesignModel then names the size measure and the
 * color dimension before makeChartModel runs, and the handler is kept in a field so
 * cutTooLargeChart can later ask whether it trimmed the chart.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.flattening.common.Scope;
import com.dornemex.abi.core.flattening.common.TreeChartHandler;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.chart.Sunburst;
import com.dornemex.abi.core.model.analysis.square.chart.property.SunburstChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;

import java.math.BigDecimal;

/**旭日图数据压平器
 */
class MakerForSunburst extends AbstractSquareViewMaker {

    private Sunburst getDesignChart() {
        return (Sunburst) getModel().getChartModel();
    }

    private SunburstChartProperty getDesignChartProperty() {
        return (SunburstChartProperty) getModel().getChartModel().getChartProperty();
    }

    @Override
    protected boolean cutTooLargeChart(AbstractChartModel chart) {
        // Reads the flag that the handler set while building, so it is meaningful only after
        // makeChart has run.
        return _treeChartHandler.isCutTooLarge();
    }

    private TreeChartHandler _treeChartHandler;

    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        _treeChartHandler = new TreeChartHandler();
        _treeChartHandler.setI18nContext(getI18nContext());
        _treeChartHandler.setChartProperty(
                getDesignChartProperty().isHideNegative(),
                getDesignChartProperty().getLegendOrderMode());
        _treeChartHandler.setCuboid(getCuboid());
        // The formatting and encoding methods forward unchanged to this maker's own methods.
        _treeChartHandler.setHandlerRelative(new TreeChartHandler.AbstractRelative() {
            @Override
            public String formatValue(Object value, AnalyticalField analyticalField) {
                return MakerForSunburst.this.formatValue(value, analyticalField);
            }

            @Override
            public String formatNumber(BigDecimal value, AnalyticalField analyticalField) {
                return MakerForSunburst.this.formatNumber(value, analyticalField);
            }

            @Override
            public String encodeCategoryValue(Object categoryValue, String label) {
                return MakerForSunburst.encodeCategoryValue(categoryValue, label);
            }

            @Override
            public String getDefaultColor() {
                // The default color is a discrete color for an empty ordering object and empty
                // text with no color field, passing true where the other discrete call passes
                // false.
                return MakerForSunburst.this.makeDiscreteColorValue(new AbstractChartModel.OrderingObject(""), "", null, true);
            }

            @Override
            public String makeDiscreteColorValue(AbstractChartModel.IOrderingSupported object, String text, AnalyticalField colorField) {
                return MakerForSunburst.this.makeDiscreteColorValue(object, text, colorField, false);
            }

            @Override
            public String makeContinuousColorValue(BigDecimal measureValue, Scope scope, AnalyticalField colorField) {
                // Continuous coloring is not offered here; parseDesignModel only ever sets a
                // discrete color define.
                throw new UnsupportedOperationException();
            }
        });
        // This must run after the handler exists and before makeChartModel, so the size and color
        // definitions are in place when the tree is built.
        parseDesignModel();
        TreeChartModel chart = _treeChartHandler.makeChartModel();
        return chart;
    }
    
    @Override
    protected AbstractChartModel makeEmptyChart() {
        // The empty result is a tree with a single bare root node.
        TreeChartModel chart = new TreeChartModel();
        chart.setRoot(new TreeChartModel.TreeChartNode());
        return chart;
    }

    private void parseDesignModel() {
        // Only the first measure is used, passed with index 0; with no measure, no size define is
        // set.
        if (getDesignChart().getMeasureSet().getFieldCount() > 0) {
            AnalyticalField field = getDesignChart().getMeasureSet().getField(0);
            int measureIdx = 0;
            _treeChartHandler.setSizeDefine(field, measureIdx);
        }
        // Likewise, only the first dimension colors the nodes, passed with index 0; without one,
        // no color define is set.
        if (getDesignChart().getDimensionSet().getFieldCount() > 0) {
            AnalyticalField colorField = getDesignChart().getDimensionSet().getField(0);
            int colorDimensionIdx = 0;
            _treeChartHandler.setDiscreteColorDefine(colorField, colorDimensionIdx);
        }
    }
}
