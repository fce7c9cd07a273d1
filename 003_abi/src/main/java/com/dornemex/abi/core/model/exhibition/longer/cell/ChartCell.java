/*
 * Body cell holding one chart model, and compared only by that model.
 */
package com.dornemex.abi.core.model.exhibition.longer.cell;

import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

public class ChartCell extends AbstractCell {
	/**
	 * Estimated heap footprint: the object header plus the single chart reference, rounded by
	 * OccupyByte.align.
	 */
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE);
	
	private AbstractChartModel chart;

	public void setChart(AbstractChartModel chart) {
		this.chart = chart;
	}

	public AbstractChartModel getChart() {
		return chart;
	}

	@Override
	public boolean isEqualTo(Object obj) {
		// Any non-ChartCell fails here, and so does null, because instanceof is false for null.
		if (!(obj instanceof ChartCell)) {
			return false;
		} else {
			ChartCell right = (ChartCell) obj;
			return isEqualEachOther(chart, right.chart);
		}
	}
}
