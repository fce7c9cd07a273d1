/*
 * Size cell carrying a single-series chart model, kept in the field pie but reached through
 * setChart and getChart.
 */
package com.dornemex.abi.core.model.exhibition.longer.cell;

import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

public class PieCell extends AbstractSizeCell {	
	/**
	 * Four references: the three inherited size strings plus the pie model, then aligned.
	 */
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*4);
	
	private SingleSeriesChartModel pie;
	
	public void setChart(SingleSeriesChartModel chart) {
		this.pie=chart;
	}
	
	public SingleSeriesChartModel getChart() {
		return pie;
	}	
	
	@Override
	public boolean isEqualTo(Object obj) {
		if(obj instanceof PieCell){
			PieCell laf=(PieCell)obj;
			// Both the inherited size fields and the chart model must match for the cells to be
			// equal.
			return super.isEqualTo(laf) && isEqualEachOther(pie,laf.pie);
		} else {
			return false;
		}
	}

}
