/*
 * Draws multi-line chart cells exactly as CellRendererForLine draws line cells.
 */
package com.dornemex.abi.export.chart.renderer.longer;

class CellRendererForMultiLine extends CellRendererForLine {
    @Override
    public Object draw(CellRenderParameter parameter) {
        return super.draw(parameter);
    }
}
