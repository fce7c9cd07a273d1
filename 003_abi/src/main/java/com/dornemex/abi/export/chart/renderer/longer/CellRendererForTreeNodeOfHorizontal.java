/*
 * Draws a tree node cell for a tree whose levels stack downward. It draws one dotted horizontal
 * row per through link, then one per corner link, each a step lower. It then draws a leaf dot, a
 * minus button or a plus button at the cell's horizontal middle, and the trimmed text below it.
 * The link counts come from the base class draw. This method changes the passed cell style's
 * alignment and y offset.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.export.chart.model.TreeNodeCellAdapter;
import com.dornemex.abi.export.common.model.ExAlign;
import com.dornemex.abi.export.common.model.ExStyle;

import java.awt.Color;
import java.awt.Graphics;

/**
 * 功能简述:树节点渲染器实现(横向)<br>
 */
public class CellRendererForTreeNodeOfHorizontal extends CellRendererForTreeNode {

    @Override
    protected void drawTree(Graphics g, TreeNodeCellAdapter cellModel, ExStyle cellStyle,
                            int throughLinkCount, int cornerLinkCount, boolean rtl) {
        // These calls change the caller's ExStyle, and the settings remain after the method
        // returns.
        cellStyle.setHorizontalAlignment(ExAlign.CENTER);
        cellStyle.setVerticalAlignment(ExAlign.TOP);

        // 单元格左上角坐标
        int x = cellStyle.getxOffset();
        // The first row sits half a button height plus 2 px below the top, which is 5+2 = 7 px.
        int yMove = cellStyle.getyOffset() + (buttonHeight >> 1) + 2;
        // 单元格宽、高
        int width = cellStyle.getWidth();

        for (int i = 0; i < throughLinkCount; i++) {
            drawThroughLink(g, x, yMove, width);
            // Each level moves down indentHeight, 11 px. Two through links put rows at +7 and +18,
            // and the button at +29.
            yMove += indentHeight;
        }

        for (int i = 0; i < cornerLinkCount; i++) {
            drawCornerLink(g, x, yMove, width);
            yMove += indentHeight;
        }

        // The button is centred on x + width/2 at the row after the last link.
        if (cellModel.isLeaf()) {
            // 叶子按钮 (点)
            drawLeafButton(g, x + width / 2, yMove);
        } else if (cellModel.isExpanded()) {
            // 收起按钮
            drawExpandedButton(g, x + width / 2, yMove, width);
        } else {
            // 展开按钮
            drawCollapsedButton(g, x + width / 2, yMove);
        }

        if (cellModel.getText() != null && !cellModel.getText().isEmpty()) {
            // The text top is placed 6 px below the button's centre row, which is 1 px under its
            // bottom edge. TOP alignment then puts the baseline at yOffset + textHeight + 5.
            cellStyle.setyOffset(yMove + 5 + 1);
            // 绘制文字
            drawString(g, cellModel.getText().trim(), cellStyle, rtl);
        }
    }

    /**
     * 绘制收起按钮 (减号按钮)
     *
     * @param g   画笔
     * @param x   起始横坐标
     * @param y   起始纵坐标
     */
    private void drawExpandedButton(Graphics g, int x, int y, int cellWidth) {
        // The dotted tail is drawn first and the button is filled over its start.
        g.setColor(lineColor);
        final int padding = 2;
        // 拐角虚线的结束位置
        int xEnd = x + cellWidth / 2;
        // 虚线从按钮右边缘开始
        int xTail = x + (buttonWidth >> 1);
        // 绘制拐角处的虚线
        for (; xTail < xEnd; xTail += 2) {
            // x is the cell's middle, so the dots run every 2 px from the button's right edge to
            // the cell's right edge.
            g.drawLine(xTail, y, xTail, y);
        }
        // 横坐标左移(buttonWidth / 2)
        x = x - (buttonWidth >> 1);
        // 纵坐标上移(buttonHeight / 2)
        y = y - (buttonHeight >> 1);

        // 由于padding的存在, 减号的宽为(buttonWidth - 2 * padding)
        // 填充背景颜色
        g.setColor(buttonBgColor);
        // The white fill hides any link dots that pass behind the button.
        g.fillRoundRect(x, y, buttonWidth, buttonHeight, 5, 5);
        // 绘制圆角矩形框
        g.setColor(lineColor);
        g.drawRoundRect(x, y, buttonWidth, buttonHeight, 5, 5);

        // 绘制减号
        g.setColor(Color.black);
        // 减号位于按钮垂直中心
        int centerY = y + (buttonHeight >> 1);
        // Only the horizontal stroke is drawn, which gives a minus sign.
        g.drawLine(x + padding, centerY, x + buttonWidth - padding, centerY);
    }

    /**
     * 绘制连接线
     *
     * @param g   画笔
     * @param x   起始横坐标
     * @param y   起始纵坐标
     */
    private void drawThroughLink(Graphics g, int x, int y, int cellWidth) {
        g.setColor(lineColor);
        // 连接线
        for (int xMove = x, xEnd = x + cellWidth; xMove < xEnd; xMove += 2, xMove ++) {
            g.drawLine(xMove, y, xMove, y);
        }
    }

    /**
     * 绘制拐角
     *
     * @param g   画笔
     * @param x   横坐标
     * @param y   纵坐标
     */
    private void drawCornerLink(Graphics g, int x, int y, int cellWidth) {
        g.setColor(lineColor);
        // 连接线
        int xMove = x, xEnd = x + cellWidth / 2;
        // The dotted row stops at the first step at or past the cell's middle, and the corner
        // hangs from that column.
        for (; xMove < xEnd; xMove += 2, xMove ++) {
            g.drawLine(xMove, y, xMove, y);
        }
        // 拐角竖线, buttonHeight / 2
        int yMove = y;
        // Three dots 2 px apart run down from the row to form the corner's short vertical leg.
        for (int i = 0; i < 3; i++) {
            // 每2像素绘制一次
            g.drawLine(xMove, yMove, xMove, yMove);
            yMove += 2;
        }
    }
}
