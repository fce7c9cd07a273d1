/*
 * A circular progress chart built on AbstractProgress. It supplies its chart type, a
 * ProgressCircleProperty and a new instance from createInstance, and it overrides getDimension.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.FieldSet;
import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.ProgressCircleProperty;

/**
 * 饼形进度条，饼形进度条没有维度字段。
 */
public class ProgressCircle extends AbstractProgress {

	public ProgressCircle() {
		super(SquareChartType.ProgressCircle);
	}

	@Override
	protected AbstractChartProperty createChartPropertyInstance() {
		return new ProgressCircleProperty();
	}

	@Override
	protected AbstractProgress createInstance() {
		return new ProgressCircle();
	}

	@Override
	public FieldSet getDimension() {
		// Returns whatever FieldSet.createEmptyInstance yields on every call instead of a stored
		// dimension set, so this chart reports no dimension fields.
		return FieldSet.createEmptyInstance();
	}

}
