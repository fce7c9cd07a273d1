/*
 * Renders a line chart cell, or an axis cell of a line chart, through JsDrawChart, taking the
 * canvas size from the cell style's width and height. In both cases the common cell's chart model
 * and the model to draw are passed to fillCellModelData before drawing. The method returns
 * whatever the JsDrawChart call returns. It returns null when the cell is neither type, when the
 * axis type is unrecognized, or when an ExportJavaScriptException is caught and logged.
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

class CellRendererForLine extends AbstractCellRenderer {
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
            // This cast is unchecked: both branches need the common cell to be a ChartCell whose
            // chart is a MultiSeriesChartModel.
            AbstractChartModel modelAtCommonCell = ((ChartCell) commonCell).getChart();

            if (cellModel instanceof ChartCell) {
                AbstractChartModel modelAtCell = ((ChartCell) cellModel).getChart();
                fillCellModelData(
                        (MultiSeriesChartModel) modelAtCommonCell,
                        (MultiSeriesChartModel) modelAtCell);
                value = JsDrawChart.getInstance().drawLineChart(canvasWidth, canvasHeight,
                        modelAtCell,
                        jdkGraphics,
                        parameter.isRTL(), parameter.getChartConfig().isShowLabel());
            } else if (cellModel instanceof AxisCell) {
                // Axis cells get a fresh MultiSeriesChartModel, which goes through
                // fillCellModelData with the common cell's model before the axis is drawn.
                MultiSeriesChartModel modelAtCell = new MultiSeriesChartModel();
                fillCellModelData(
                        (MultiSeriesChartModel) modelAtCommonCell,
                        modelAtCell);
                String axisType = ((AxisCell) cellModel).getAxisType();
                // "continue" selects the category axis and "number" selects the number axis; any
                // other value, null included, draws nothing and leaves the result null.
                if ("continue".equals(axisType)) {
                    value = JsDrawChart.getInstance().drawLineChartCategoryAxis(canvasWidth, canvasHeight,
                            modelAtCell,
                            jdkGraphics,
                            parameter.isRTL(), parameter.getChartConfig().isShowLabel());
                } else if ("number".equals(axisType)) {
                    value = JsDrawChart.getInstance().drawLineChartNumberAxis(canvasWidth, canvasHeight,
                            modelAtCell,
                            jdkGraphics,
                            parameter.isRTL(), parameter.getChartConfig().isShowLabel());
                }
            }
        } catch (ExportJavaScriptException e) {
            LogUtil.error("Init JsDrawChart error.", e);
        }
        return value;
    }
}
