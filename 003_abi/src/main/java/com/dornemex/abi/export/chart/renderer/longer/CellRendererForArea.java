/*
 * Exports area-chart cells by merging the source cell's multi-series chart into a model and
 * passing it to the script-based chart drawer. A ChartCell is drawn as a full area chart using the
 * configured label setting. An AxisCell gets a fresh model and is drawn as one of two axis kinds.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.AxisCell;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.util.LogUtil;

import java.awt.Graphics;

class CellRendererForArea extends AbstractCellRenderer {

	/**
	 * 画不同的类型的面积图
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
			ICell commonCell = parameter.getCommonCell();
			// The source cell must be a ChartCell holding a MultiSeriesChartModel, because the
			// casts here and below assume it.
			AbstractChartModel modelAtCommonCell = ((ChartCell)commonCell).getChart();
			if (cellModel instanceof ChartCell) {
				AbstractChartModel modelAtCell = ((ChartCell)cellModel).getChart();
				fillCellModelData((MultiSeriesChartModel)modelAtCommonCell, (MultiSeriesChartModel)modelAtCell);
				value = JsDrawChart.getInstance().drawAreaChart(canvasWidth, canvasHeight, modelAtCell, jdkGraphics, parameter.isRTL(), parameter.getChartConfig().isShowLabel());
			} else if (cellModel instanceof AxisCell) {
				// A fresh model is filled from the source, so the axis is drawn only from the
				// source cell's data.
				MultiSeriesChartModel modelAtCell = new MultiSeriesChartModel();
				fillCellModelData((MultiSeriesChartModel)modelAtCommonCell, modelAtCell);
				final String axisType = ((AxisCell)cellModel).getAxisType();
				// Only "continue" and "number" are drawn; any other axis type leaves the result
				// null.
				if ("continue".equals(axisType)) {
					//文本轴带连续性值轴
					value = JsDrawChart.getInstance().drawAreaChartCategoryAxis(canvasWidth, canvasHeight, modelAtCell, jdkGraphics, parameter.isRTL());
				} else if ("number".equals(axisType)) {
					//值域轴
					value = JsDrawChart.getInstance().drawAreaChartNumberAxis(canvasWidth, canvasHeight, modelAtCell, jdkGraphics, parameter.isRTL());
				}
			}
		} catch (ExportJavaScriptException e) {
			// A drawer failure is logged, and the method returns null instead of throwing.
			LogUtil.error("Init JsDrawChart error.", e);
		}
		return value;
	}
	
}
