/*
 * Renders a rectangular tree chart cell through JsDrawChart. The canvas size comes from the cell
 * style, and the size ratio, label flag and negative-value option come from the cell and the chart
 * config. It returns the drawing call's result, or null for other model types or when an
 * ExportJavaScriptException is caught and logged.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.exhibition.common.chart.TreeChartModel;
import com.dornemex.abi.core.model.exhibition.longer.cell.RectTreeCell;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.util.LogUtil;

import java.awt.Graphics;

class CellRendererForRectTree extends AbstractCellRenderer {
    @Override
    public Object draw(CellRenderParameter parameter) {
        Object value = null;
        try {
            Object cellModel = parameter.getCellModel();
            ExStyle style = parameter.getCellStyle();
            int canvasWidth = style.getWidth();
            int canvasHeight = style.getHeight();
            Graphics jdkGraphics = parameter.getJdkGraphics();

            if (cellModel instanceof RectTreeCell) {
                RectTreeCell rtc = (RectTreeCell) cellModel;
                TreeChartModel modelAtCell = rtc.getChart();
                String size = rtc.getSizeRatio();
                // A missing ratio defaults to 1; otherwise the string is parsed, so "0.5" gives
                // 0.5F. A non-numeric value throws NumberFormatException, which the catch below
                // does not handle.
                float sizeRatio = size == null ? 1F : Float.parseFloat(size);
                // getRectTreeChartConfig is dereferenced with no check, so the config must carry
                // rect tree settings.
                ChartConfigAdpter cca = parameter.getChartConfig();
                value = JsDrawChart.getInstance().drawRectTree(canvasWidth, canvasHeight,
                        modelAtCell,
                        jdkGraphics,
                        parameter.isRTL(), sizeRatio, cca.isShowLabel(),
                        cca.getRectTreeChartConfig().isHideNegative());
            }
        } catch (ExportJavaScriptException e) {
            LogUtil.error("Init JsDrawChart error.", e);
        }
        return value;
    }
}
