/*
 * A progress bar built on AbstractProgress. It supplies its chart type, a ProgressBarProperty, and
 * a new ProgressBar from createInstance, and it reports roll support.
 */
package com.dornemex.abi.core.model.analysis.square.chart;

import com.dornemex.abi.core.model.analysis.square.SquareChartType;
import com.dornemex.abi.core.model.analysis.square.chart.property.AbstractChartProperty;
import com.dornemex.abi.core.model.analysis.square.chart.property.ProgressBarProperty;

/**
 * 进度条。
 */
public class ProgressBar extends AbstractProgress {

    public ProgressBar() {
        super(SquareChartType.ProgressBar);
    }

    @Override
    protected AbstractChartProperty createChartPropertyInstance() {
        return new ProgressBarProperty();
    }

    @Override
    protected AbstractProgress createInstance() {
        return new ProgressBar();
    }

    @Override
    protected boolean isRollSupported() {
        return true;
    }

}
