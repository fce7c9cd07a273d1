/*
 * Exports heat-map cells by passing the canvas size, the cell's colour and the RTL flag to the
 * script-based drawer, without reading any source cell or chart config.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.exhibition.longer.cell.HeatMapCell;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.util.LogUtil;

import java.awt.Graphics;

/**
 * 热力图导出处理类
 */
class CellRendererForHeatMap extends AbstractCellRenderer {

	@Override
	public Object draw(CellRenderParameter parameter) {
		Object value = null;
		try {
			Object cellModel = parameter.getCellModel();
			ExStyle style = parameter.getCellStyle();
			int canvasWidth = style.getWidth();
			int canvasHeight = style.getHeight();
			Graphics jdkGraphics = parameter.getJdkGraphics();
			// Any cell model other than a HeatMapCell is skipped and yields null.
			if (cellModel instanceof HeatMapCell) {
				HeatMapCell heatMapCell = (HeatMapCell)cellModel;
				String size = heatMapCell.getSizeRatio();
				// A null or empty size ratio selects the drawer overload without a ratio; any
				// other string is passed on unchanged.
				if (size == null || size.isEmpty()) {
					//热力点为图形尺寸的非指定比例时的保护
					value = JsDrawChart.getInstance().drawHeatMap(
						canvasWidth,
						canvasHeight,
						heatMapCell.getColor(),
						jdkGraphics,
						parameter.isRTL());
				} else {
					//热力点为图形尺寸的指定比例时的保护
					value = JsDrawChart.getInstance().drawHeatMap(
						canvasWidth,
						canvasHeight,
						heatMapCell.getColor(),
						size,
						jdkGraphics,
						parameter.isRTL());
				}
			}
		} catch (ExportJavaScriptException e) {
			// Drawer failures are logged and return null.
			LogUtil.error("Init JsDrawChart error.", e);
		}
		return value;
	}

}
