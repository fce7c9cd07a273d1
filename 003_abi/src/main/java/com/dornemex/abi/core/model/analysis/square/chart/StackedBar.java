/*
 * Stacked bar variant of AbstractXYChart: it passes SquareChartType.StackedBar to the base
 * constructor, uses YSXNChartProperty for its properties, and hands back a fresh StackedBar from
 * createInstance.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.YSXNChartProperty;

public class StackedBar extends AbstractXYChart {

	public StackedBar() {
		super(SquareChartType.StackedBar);
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new YSXNChartProperty();
	}

	@Override
	protected AbstractXYChart createInstance() {
		return new StackedBar();
	}

}
