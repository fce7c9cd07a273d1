/*
 * Prepares rectangular tree charts by washing the measure, dimension and color sets, then
 * reconciling a color dimension with the dimension set. A chart passes the sufficiency check with
 * any measure, even with no dimension.
 */
package com.dornemex.abi.core.charttype.square;

import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.square.AbstractChart;
import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.chart.RectTree;

import java.util.ArrayList;

public class RectTreePreprecessor extends AbstractChartPreprocessor{

	@Override
	protected FieldSet getBeRolledFieldSet(AbstractChart chart) {
        
        return null;
	}

	@Override
	protected void preprocessChart(AbstractChart chart) {
        
        RectTree rt = (RectTree)chart;
        washMeasure(rt.getMeasureSet(), 1);
        washDimension(rt.getDimensionSet(), 5);
        
        washDimensionAndMeasure(rt.getColorSet(), 1);
        // Only the first color field is examined, and a color field that is a measure is left
        // untouched.
        if(rt.getColorSet().getFieldCount() > 0){
            AnalyticalField colorField = rt.getColorSet().getField(0);
            if(colorField.isDimension()){
                boolean isFound = false;
                // Finds the first dimension that isSame matches to the color field, marks that
                // index as the color dimension and copies the discrete color onto it.
                for(int i = 0;i<rt.getDimensionSet().getFieldCount();i++){
                    AnalyticalField field = rt.getDimensionSet().getField(i);
                    if(colorField.isSame(field)){
                        rt.setDimensionAsColor(i);
                        field.setDiscreteColor(colorField.getDiscreteColor());
                        isFound = true;
                        break;
                    }
                }

                // A match empties the color set, since the dimension now carries the color; with
                // no match the color set is passed to dimensionToProperty.
                if(isFound){
                    rt.getColorSet().updateFields(new ArrayList<>(0));
                }else{
                	dimensionToProperty(rt.getColorSet());
                }
            }
        }
        
	}

	@Override
	protected boolean isAnalyticalFieldEnough(AbstractChart chart) {
		RectTree rt = (RectTree)chart;
        return rt.getMeasureSet().getFieldCount() > 0;
	}

}
