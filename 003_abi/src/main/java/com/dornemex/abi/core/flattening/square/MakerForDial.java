/*
 * Builds a dial chart from the cuboid's first cell: the first aggregator becomes the pointer value
 * of a single series, and the design's sections become coloured value ranges. When the cuboid has
 * no keys, the design's data-empty substitute becomes the pointer, and sections bound to runtime
 * measures fall back to 0. A design with no measure fields yields a chart with no category or
 * series.
 */
package com.dornemex.abi.core.flattening.square;

import com.dornemex.abi.core.engine.Aggregator;
import com.dornemex.abi.core.engine.CompositeKey;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.core.exception.AnalysisException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.chart.Dial;
import com.dornemex.abi.core.model.analysis.square.chart.property.DialChartProperty;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractNormalChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

class MakerForDial extends AbstractSquareViewMaker {
    private Dial getDesignChart() {
        return (Dial)getModel().getChartModel();
    }

    private DialChartProperty getDesignChartProperty() {
        return (DialChartProperty)getModel().getChartModel().getChartProperty();
    }

    @Override
    protected AbstractChartModel makeChart() throws AnalysisException {
        MultiSeriesChartModel chart = new MultiSeriesChartModel();
        // Only one category is added, so the series holds a single node.
        if (getDesignChart().getMeasure().getFieldCount() > 0) {
            chart.addCategory(new AbstractNormalChartModel.Category());

            Cuboid cuboid = getCuboid();
            Iterator<CompositeKey> itKeys = cuboid.createDimensionKeyIterator();
            // Only the first dimension key is read, and any further keys are ignored.
            if (itKeys.hasNext()) {
                CompositeKey dimKey = itKeys.next();
                Aggregator[] aggs = cuboid.getCellAggregators(dimKey);
                Aggregator agg = aggs[0];
                BigDecimal measure = agg.getNumberValue();
                makePointerValue(chart, measure);

                // 分区
                outputSections(chart, aggs);
            }
            else {
                makePointerValue(chart, getDataEmptyInstead());
                outputSections(chart, null);
            }
        }
        return chart;
    }

    @Override
    protected AbstractChartModel makeEmptyChart() {
        return new SingleSeriesChartModel();
    }

    /**
     * A section bound to a runtime measure reads that aggregator, giving null when there are no
     * aggregators. Otherwise its fixed end value is parsed, and text that is not a number gives
     * null.
     */
    private BigDecimal getSectionBoundary(DialChartProperty.Section section, Aggregator[] aggs) {
        BigDecimal value = null;
        if (section.getRuntimeMeasureIndex() >= 0) {
            if (aggs != null) {
                Aggregator agg = aggs[section.getRuntimeMeasureIndex()];
                value = agg.getNumberValue();
            }
        }
        else if (section.getEndValue() != null) {
            try {
                value = new BigDecimal(section.getEndValue());
            }
            catch (NumberFormatException ex) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Needs at least two sections: section 0 only supplies the starting boundary, and each later
     * section spans from the previous boundary to its own. For example, end values 0, 60 and 100
     * give the ranges 0 to 60 and 60 to 100, titled and coloured by sections 1 and 2; a null
     * boundary is written as 0.
     */
    private void outputSections(MultiSeriesChartModel chart, Aggregator[] aggs) {
        int sectionCount = getDesignChartProperty().getSectionCount();
        if (sectionCount > 1) {
            DialChartProperty.Section section0 = getDesignChartProperty().getSection(0);
            BigDecimal startValue = getSectionBoundary(section0, aggs);
            for (int i = 1; i < sectionCount; ++i) {
                DialChartProperty.Section section = getDesignChartProperty().getSection(i);
                BigDecimal endValue = getSectionBoundary(section, aggs);

                String start = startValue == null ? "0" : startValue.toString();
                String end = endValue == null ? "0" : endValue.toString();
                AbstractNormalChartModel.AxisValueScope avs = chart.addValueScope(start, end);
                avs.setTitle(section.getLabel());
                avs.setColor(section.getColor());

                startValue = endValue;
            }
        }
    }

    private void makePointerValue(MultiSeriesChartModel chart, BigDecimal measureValue) {
        // The series always describes measure 0 of the cuboid, titled and number-formatted from
        // that field.
        AnalyticalField measureField = getCuboid().getMeasureField(0);
        String measureTitle = getMeasureTitle(measureField);
        AbstractNormalChartModel.Series s = chart.addSeries(measureTitle);
        s.setFormatString(measureField.getUsableNumberFormat());

        // The node list is sized for one category, and the node replaces its first slot.
        List<AbstractNormalChartModel.INode> nodes = s.getCategoryFitnessNodeList(1);
        AbstractNormalChartModel.Node node = createNodeNotNull(measureValue, measureField);
        nodes.set(0, node);
    }

    /**
     * Parses the design's substitute value for empty data, using zero when the text is not a
     * number.
     */
    private BigDecimal getDataEmptyInstead() {
        BigDecimal dataEmptyInstead;
        try {
            dataEmptyInstead = new BigDecimal(getDesignChartProperty().getDataEmptyInstead());
        }
        catch (NumberFormatException ex) {
            dataEmptyInstead = BigDecimal.ZERO;
        }
        return dataEmptyInstead;
    }
}
