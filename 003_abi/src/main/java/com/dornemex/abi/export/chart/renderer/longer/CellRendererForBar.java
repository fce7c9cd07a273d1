/*
 * Exports bar-chart cells by merging the source cell's single-series chart into the model being
 * drawn, with bar orientation chosen from the header direction. Landscape draws vertical bars or a
 * vertical axis, and portrait draws horizontal ones. Each call passes the RTL flag plus the label
 * and label-in-bar settings from the chart config.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.SingleSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.DrawInfo;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.AxisCell;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.util.LogUtil;

import java.awt.Graphics;

class CellRendererForBar extends AbstractCellRenderer {

	/**
	 * 画不同的类型的条形图
	 */
	@Override
	public Object draw(CellRenderParameter parameter) {
		Object value = null;
		try {
			Object cellModel = parameter.getCellModel();
			ExStyle style = parameter.getCellStyle();
			int canvasWidth = style.getWidth();
			int canvasHeight = style.getHeight();
			Graphics jdkGraphics = parameter.getJdkGraphics();
			DrawInfo.Direction direction = parameter.getDirection();
			ICell commonCell = parameter.getCommonCell();
			// Both cells must hold SingleSeriesChartModel charts, and only the source's first
			// value scope is carried over.
			AbstractChartModel modelAtCommonCell = ((ChartCell)commonCell).getChart();
			if (cellModel instanceof ChartCell) {
				AbstractChartModel modelAtCell = ((ChartCell)cellModel).getChart();
				// The cell's own chart is updated in place before drawing, so the merged data
				// stays on that model afterwards.
				fillCellModelData((SingleSeriesChartModel)modelAtCommonCell, (SingleSeriesChartModel)modelAtCell);
				// A null direction, or any other direction, matches neither branch and leaves the
				// result null.
				if (DrawInfo.Direction.LANDSCAPE == direction) {
					value = JsDrawChart.getInstance().drawVerticalBar(canvasWidth, canvasHeight, modelAtCell, jdkGraphics, parameter.isRTL(), parameter.getChartConfig().isShowLabel(), parameter.getChartConfig().isLabelInBar());
				} else if (DrawInfo.Direction.PORTRAIT == direction) {
					value = JsDrawChart.getInstance().drawHorizontalBar(canvasWidth, canvasHeight, modelAtCell, jdkGraphics, parameter.isRTL(), parameter.getChartConfig().isShowLabel(), parameter.getChartConfig().isLabelInBar());
				}
			} else if (cellModel instanceof AxisCell) {
				// For an axis cell, a fresh model is filled from the source and then drawn with
				// the same orientation rule as the bars.
				SingleSeriesChartModel modelAtCell = new SingleSeriesChartModel();
				fillCellModelData((SingleSeriesChartModel)modelAtCommonCell, modelAtCell);
				if (DrawInfo.Direction.LANDSCAPE == direction) {
					value = JsDrawChart.getInstance().drawVerticalAxis(canvasWidth, canvasHeight, modelAtCell, jdkGraphics, parameter.isRTL(), parameter.getChartConfig().isShowLabel(), parameter.getChartConfig().isLabelInBar());
				} else if (DrawInfo.Direction.PORTRAIT == direction) {
					value = JsDrawChart.getInstance().drawHorizontalAxis(canvasWidth, canvasHeight, modelAtCell, jdkGraphics, parameter.isRTL(), parameter.getChartConfig().isShowLabel(), parameter.getChartConfig().isLabelInBar());
				}
			}
		} catch (ExportJavaScriptException e) {
			// Drawer failures are logged and turn into a null result.
			LogUtil.error("Init JsDrawChart error.", e);
		}
		return value;
	}
	
}
