/*
 * A column-shaped progress chart built on AbstractProgress. It supplies its chart type, a
 * ProgressColumnProperty and a new ProgressColumn from createInstance, and it reports roll
 * support.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.ProgressColumnProperty;

/**
 * 柱形进度条。
 */
public class ProgressColumn extends AbstractProgress {

	public ProgressColumn() {
		super(SquareChartType.ProgressColumn);
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new ProgressColumnProperty();
	}

	@Override
	protected AbstractProgress createInstance() {
		return new ProgressColumn();
	}

	@Override
	protected boolean isRollSupported() {
		return true;
	}

}
