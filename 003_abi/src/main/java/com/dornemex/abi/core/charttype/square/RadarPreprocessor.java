/*
 * Prepares radar charts by choosing how many dimension and measure fields to pass to the wash
 * calls, based on the chart property's measure-outside flag. The sufficiency check depends on the
 * same flag.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Radar;
import com.dornemex.abi.core.model.analysis.square.chart.property.RadarChartProperty;

class RadarPreprocessor extends AbstractChartPreprocessor {

    @Override
    protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        return null;
    }

    @Override
    protected void preprocessChart(AbstractChart chart) {
        Radar radar = (Radar) chart;
        RadarChartProperty property = (RadarChartProperty) radar.getChartProperty();
        // With measures outside, the dimension is washed with 1 and the measure with 64.
        if (property.isMeasureOutside()) {
            washDimension(radar.getDimension(), 1);
            washMeasure(radar.getMeasure(), 64);
        } else {
            // Otherwise the dimension set is washed first, so its count is settled before it is
            // read. For example, two dimensions left gives 1 for the measure, while one or none
            // gives 64.
            washDimension(radar.getDimension(), 2);
            washMeasure(radar.getMeasure(), radar.getDimension().getFieldCount() == 2 ? 1 : 64);
        }
    }

    @Override
    protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
        Radar radar = (Radar) chart;
        RadarChartProperty property = (RadarChartProperty) radar.getChartProperty();
        // Measure-outside mode needs only a measure; the other mode also needs a dimension.
        if (property.isMeasureOutside()) {
            return radar.getMeasure().getFieldCount() > 0;
        } else {
            return radar.getMeasure().getFieldCount() > 0 && radar.getDimension().getFieldCount() > 0;
        }
    }

}
