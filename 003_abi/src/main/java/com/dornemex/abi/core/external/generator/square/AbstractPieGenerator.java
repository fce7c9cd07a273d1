/*
 * Base for pie-style generators: a view fits once it has a dimension and a measure. The first
 * dimension becomes the colour field set and the first measure becomes the angle field set.
 * Subclasses only supply the concrete chart and property objects, while the legend, label and
 * top-N defaults are fixed here. Because these methods are final, every pie variant follows the
 * same rules.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.Attribute;
import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.AbstractPieChart;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractPieChartProperty;

/**
 * 饼图生成器抽象类
 */
abstract class AbstractPieGenerator extends AbstractSquareGenerator {

    /**
     * 视图判定：存在维度、存在度量
     *
     * {@inheritDoc}
     */
    @Override
    public final boolean isFit(View view) {
        return isExistDimension(view) && isExistMeasure(view);
    }

    /**
     * 生成饼模型对象
     *
     * {@inheritDoc}
     */
    @Override
    protected final AbstractChart generateChartModel(View view, AbstractSquareGenerator.Context ctx) {
        AbstractPieChart chart = createPieChart();
        // Colour is built before angle, so on a fresh context the dimension field gets id field1
        // and the measure field gets field2.
        chart.setColorFieldSet(createDimensionAxisFieldSet(view, ctx));
        chart.setAngleFieldSet(createMeasureAxisFieldSet(view, ctx));
        return chart;
    }

    /**
     * 生成饼属性对象
     *
     * <p>图例置于左上，显示标签，上限为20</p>
     *
     * {@inheritDoc}
     */
    @Override
    protected final AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel) {
        AbstractPieChartProperty property = createPieChartProperty();
        property.setShowLegend(AbstractChartProperty.ShowLegend.TOP_LEFT);
        property.setShowLabel(true);
        Attribute attr = view.getAttribute();
        if (attr != null) {
            Integer topN = attr.getTopN();
            // Pie caps top-N at 20, below the column limit of 100: a topN of 35 becomes 20 and 8
            // stays 8, while a missing or non-positive value sets nothing.
            if (topN != null && topN > 0) {
                property.setTopN(Math.min(20, topN));
            }
        }
        return property;
    }

    /**
     * 创建饼模型对象
     *
     * <p>
     * 由子类创，不同的图法不同的饼对象
     * </p>
     *
     * @return 返回饼模型对象
     */
    protected abstract AbstractPieChart createPieChart();

    /**
     * 创建饼属性对象
     *
     * <p>
     * 由子类创，不同的图法不同的饼对象
     * </p>
     *
     * @return 返回饼属性对象
     */
    protected abstract AbstractPieChartProperty createPieChartProperty();

}
