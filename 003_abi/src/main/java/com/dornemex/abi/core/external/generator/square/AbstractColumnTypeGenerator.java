/*
 * Shared base for the column-style generators, which copy the view attribute's top-N limit into a
 * chart property through a TopNConfig that each subclass supplies.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.Attribute;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.sub.TopNConfig;

/**
 * 列类型生成器抽象类
 */
abstract class AbstractColumnTypeGenerator extends AbstractSquareGenerator {

    /**
     * 属性从外部模型向内部模型转换，上限最大为100
     *
     * @param attr 各属性
     * @param property 图表属性
     * @param chartModel 图表对象
     */
    protected final void attributeToProperty(Attribute attr, AbstractChartProperty property, AbstractChart chartModel) {
        if (attr != null) {
            Integer topN = attr.getTopN();
            // Only a positive limit is copied, and it is capped at 100: a topN of 250 becomes 100
            // and 30 stays 30, while null or 0 leaves the config untouched.
            if (topN != null && topN > 0) {
                getTopNConfig(property).setTopN(Math.min(100, topN));
            }
        }
    }

    /**
     * 获取属性中承上限配置成员
     *
     * @param property 图表属性
     * @return 上限配置
     */
    protected abstract TopNConfig getTopNConfig(AbstractChartProperty property);
}
