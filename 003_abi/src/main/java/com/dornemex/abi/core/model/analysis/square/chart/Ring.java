/*
 * Ring pie-style chart: it fixes the chart type to SquareChartType.Ring, pairs it with a
 * RingChartProperty, and returns a new Ring from createInstance, the factory hook of
 * AbstractPieChart.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.RingChartProperty;

public class Ring extends AbstractPieChart {

	public Ring() {
		super(SquareChartType.Ring);
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new RingChartProperty();
	}

	@Override
	protected AbstractPieChart createInstance() {
		return new Ring();
	}
}
