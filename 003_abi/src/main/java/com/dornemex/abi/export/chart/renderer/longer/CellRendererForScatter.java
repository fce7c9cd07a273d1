/*
 * Renders one cell of an exported scatter chart through JsDrawChart. Chart cells have their own
 * chart model filled from the common cell's model and are drawn as the scatter plot. Axis cells
 * get a new empty model, filled the same way, and are drawn as a numeric X axis ("top") or Y axis
 * ("left"). The result is whatever JsDrawChart returns, or null for other cell types, for other
 * axis directions, or when an ExportException is logged.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.model.exhibition.common.chart.AbstractChartModel;
import com.dornemex.abi.core.model.exhibition.common.chart.MultiSeriesChartModel;
import com.dornemex.abi.core.model.exhibition.longer.ICell;
import com.dornemex.abi.core.model.exhibition.longer.cell.ChartCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.AxisCell;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.util.LogUtil;

import java.awt.Graphics;

/**
 * 功能简述:散点图渲染器实现<br>
 */
class CellRendererForScatter extends AbstractCellRenderer {

    @Override
    public Object draw(CellRenderParameter param) {
        Object result = null;

        final Object cellModel = param.getCellModel();
        final ExStyle style = param.getCellStyle();
        final int cellWidth = style.getWidth();
        final int cellHeight = style.getHeight();
        final Graphics jdkGraphics = param.getJdkGraphics();
        final ICell commonCell = param.getCommonCell();
        // The common cell is cast to ChartCell outside the try block and for every cell type,
        // including axis cells. A common cell of another type fails here with an exception that
        // this method does not catch.
        final AbstractChartModel modelAtCommonCell = ((ChartCell) commonCell).getChart();

        try {
            if (cellModel instanceof ChartCell) {
                // 图形
                final AbstractChartModel modelAtCell = ((ChartCell) cellModel).getChart();
                // The cell's model goes through the inherited fillCellModelData together with the
                // common model before drawing. Both must be MultiSeriesChartModel instances, or
                // the casts throw.
                fillCellModelData((MultiSeriesChartModel) modelAtCommonCell, (MultiSeriesChartModel) modelAtCell);
                result = JsDrawChart.getInstance().drawScatterChart(cellWidth, cellHeight, modelAtCell, jdkGraphics, param.isRTL());
            } else if (cellModel instanceof AxisCell) {    // 坐标轴
                final String axisDirection = ((AxisCell) cellModel).getAxisDirection();

                // Axis cells carry no chart of their own, so a new model is built and filled from
                // the common model before the axis is drawn.
                final MultiSeriesChartModel modelAtCell = new MultiSeriesChartModel();
                fillCellModelData((MultiSeriesChartModel) modelAtCommonCell, modelAtCell);

                // The comparison is exact and case-sensitive. Any other direction, or a null one,
                // leaves the result null.
                if ("top".equals(axisDirection)) {
                    result = JsDrawChart.getInstance().drawScatterNumberXAxis(cellWidth, cellHeight, modelAtCell, jdkGraphics, param.isRTL());
                } else if ("left".equals(axisDirection)) {
                    result = JsDrawChart.getInstance().drawScatterNumberYAxis(cellWidth, cellHeight, modelAtCell, jdkGraphics, param.isRTL());
                }
            }
        } catch (ExportException e) {
            // Only ExportException is caught; the cell then returns null.
            LogUtil.error("Init JsDrawChart error.", e);
        }

        return result;
    }

}
