/*
 * Renders a pie chart cell through JsDrawChart. The call gets the cell's chart and size ratio, the
 * canvas size from the cell style, and the pie options from the chart config. It returns
 * JsDrawChart's result, or null when the model is not a PieCell.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.exhibition.longer.cell.PieCell;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.util.LogUtil;

import java.awt.Graphics;

class CellRendererForPie extends AbstractCellRenderer {
    @Override
    public Object draw(CellRenderParameter parameter) {
        Object value = null;
        try {
            Object cellModel = parameter.getCellModel();
            ExStyle style = parameter.getCellStyle();
            int canvasWidth = style.getWidth();
            int canvasHeight = style.getHeight();
            Graphics jdkGraphics = parameter.getJdkGraphics();

            if (cellModel instanceof PieCell) {
                // getPieChartConfig is dereferenced with no check, so the chart config must carry
                // pie settings whenever a PieCell is drawn.
                value = JsDrawChart.getInstance().drawPie(canvasWidth, canvasHeight,
                        ((PieCell) cellModel).getChart(), ((PieCell) cellModel).getSizeRatio(),
                        jdkGraphics,
                        parameter.isRTL(), parameter.getChartConfig().isShowLabel(),
                        parameter.getChartConfig().getPieChartConfig().isHideNegative(),
                        parameter.getChartConfig().getPieChartConfig().getLabelType());
            }
        } catch (ExportJavaScriptException e) {
            // An ExportJavaScriptException from the try block is logged rather than rethrown, so
            // the caller receives null.
            LogUtil.error("Init JsDrawChart error.", e);
        }
        return value;
    }
}
