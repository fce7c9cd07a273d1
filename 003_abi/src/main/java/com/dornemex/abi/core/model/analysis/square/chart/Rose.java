/*
 * Rose pie-style chart: the constructor passes SquareChartType.Rose to AbstractPieChart,
 * createChartPropertyInstance supplies a RoseChartProperty, and createInstance answers a new empty
 * Rose for the base class.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.RoseChartProperty;

public class Rose extends AbstractPieChart {

	public Rose() {
		super(SquareChartType.Rose);
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new RoseChartProperty();
	}

	@Override
	protected AbstractPieChart createInstance() {
		return new Rose();
	}
}
