/*
 * Builds a KPI panel from a view that has at least one measure. The first measure fills the
 * primary field set and the second, if present, fills the secondary one. Dimensions, and any
 * measures after the second, are not used. The property carries only the view title as its
 * caption.
 */
package com.dornemex.abi.core.external.generator.square;

import com.dornemex.abi.core.external.model.Measure;
import com.dornemex.abi.core.external.model.View;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.Kpi;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.KpiChartProperty;

/**
 * KPI（面板）生成器
 */
class KpiGenerator extends AbstractSquareGenerator {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFit(View view) {
        return isExistMeasure(view);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractChart generateChartModel(View view, Context ctx) {
        Measure measure1 = view.getMeasure(0);
        // With a single measure, measure2 is null and the secondary set is created empty rather
        // than left unset.
        Measure measure2 = view.getMeasureCount() > 1 ? view.getMeasure(1) : null;
        // The primary field is created first, so on a fresh context it gets field1 and a second
        // measure gets field2.
        AnalyticalField analyticalField1 = createMeasureField(measure1, ctx);
        FieldSet primaryFieldSet = createFieldSet(analyticalField1);
        FieldSet secondaryFieldSet;
        if (measure2 != null) {
            AnalyticalField analyticalField2 = createMeasureField(measure2, ctx);
            secondaryFieldSet = createFieldSet(analyticalField2);
        } else {
            secondaryFieldSet = createFieldSet();
        }
        Kpi chart = new Kpi();
        chart.setPrimaryFieldSet(primaryFieldSet);
        chart.setSecondaryFieldSet(secondaryFieldSet);
        return chart;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AbstractChartProperty generateChartProperty(View view, AbstractChart chartModel) {
        KpiChartProperty property = new KpiChartProperty();
        property.setCaption(view.getTitle());
        return property;
    }

}
