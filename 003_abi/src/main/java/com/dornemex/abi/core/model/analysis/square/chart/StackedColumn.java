/*
 * Stacked column variant of AbstractXYChart. It differs from StackedBar in its chart type and in
 * using XSYNChartProperty instead of YSXNChartProperty, and createInstance returns a fresh
 * StackedColumn.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.XSYNChartProperty;

public class StackedColumn extends AbstractXYChart {

	public StackedColumn() {
		super(SquareChartType.StackedColumn);
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new XSYNChartProperty();
	}

	@Override
	protected AbstractXYChart createInstance() {
		return new StackedColumn();
	}

}
