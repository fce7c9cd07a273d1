/*
 * Stacked bar cells reuse the bar renderer but first set the chart config to draw labels inside
 * the bars.
 */
package com.dornemex.abi.export.chart.renderer.longer;

/**
 * 功能简述:堆叠柱状图渲染器实现<br>
 */
class CellRendererForStackBar extends CellRendererForBar {

    @Override
    public Object draw(CellRenderParameter param) {
        param.getChartConfig().setLabelInBar(true);
        return super.draw(param);
    }
}
