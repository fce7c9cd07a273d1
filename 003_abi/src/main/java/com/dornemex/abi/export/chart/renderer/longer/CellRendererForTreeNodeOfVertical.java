/*
 * Draws a tree node cell for a tree whose levels indent rightward, mirroring the horizontal
 * renderer. Through links and then corner links are dotted columns, each shifted right by one
 * indent. The leaf dot or button sits at the cell's vertical middle after the last column, and the
 * trimmed text is drawn to its right. The link counts come from the base class draw. The passed
 * style's x offset is changed, but its alignment is left as it is.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.export.chart.model.TreeNodeCellAdapter;
import com.dornemex.abi.export.common.model.ExStyle;

import java.awt.Color;
import java.awt.Graphics;

/**
 * 功能简述:树节点渲染器实现(纵向)<br>
 */
public class CellRendererForTreeNodeOfVertical extends CellRendererForTreeNode {

    @Override
    protected void drawTree(Graphics g, TreeNodeCellAdapter cellModel, ExStyle cellStyle,
                            int throughLinkCount, int cornerLinkCount, boolean rtl) {
        // 单元格左上角坐标
        int xMove = cellStyle.getxOffset() + (buttonWidth >> 1) + 2;
        // The first column starts half a button width plus 2 px from the left, which is 5+2 = 7
        // px.
        int y = cellStyle.getyOffset();
        // 单元格宽、高
        int height = cellStyle.getHeight();

        for (int i = 0; i < throughLinkCount; i++) {
            drawThroughLink(g, xMove, y, height);
            // indentWidth is 10+5+2 = 17 px, so two through links put columns at +7 and +24, and
            // the button at +41.
            xMove += indentWidth;
        }

        for (int i = 0; i < cornerLinkCount; i++) {
            drawCornerLink(g, xMove, y, height);
            xMove += indentWidth;
        }

        // The button is centred at the cell's vertical middle in the column after the last link.
        if (cellModel.isLeaf()) {
            // 叶子按钮 (点)
            drawLeafButton(g, xMove, y + height / 2);
        } else if (cellModel.isExpanded()) {
            // 收起按钮
            drawExpandedButton(g, xMove, y + height / 2, height);
        } else {
            // 展开按钮
            drawCollapsedButton(g, xMove, y + height / 2);
        }

        if (cellModel.getText() != null && !cellModel.getText().isEmpty()) {
            // The text starts 9 px right of the button's centre, which is 4 px past its right
            // edge. The style's own alignment then places it.
            cellStyle.setxOffset(xMove + 5 + 4);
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
    private void drawExpandedButton(Graphics g, int x, int y, int cellHeight) {
        // The dotted tail is drawn before the button so the white fill covers where they meet.
        g.setColor(lineColor);
        final int padding = 2;
        // 拐角虚线的结束位置
        int yEnd = y + cellHeight / 2;
        // 虚线从按钮下边缘开始
        int yTail = y + (buttonHeight >> 1);
        // 绘制拐角处的虚线
        for (; yTail < yEnd; yTail += 2) {
            // y is the cell's middle, so the dots run every 2 px from the button's bottom edge to
            // the cell's bottom edge.
            g.drawLine(x, yTail, x, yTail);
        }
        // 横坐标左移
        x = x - (buttonWidth >> 1);
        // 纵坐标上移
        y = y - (buttonHeight >> 1);

        // 由于padding的存在, 减号的宽为(buttonWidth - 2 * padding)
        // 填充背景颜色
        g.setColor(buttonBgColor);
        // The white fill hides link dots behind the button.
        g.fillRoundRect(x, y, buttonWidth, buttonHeight, 5, 5);
        // 绘制圆角矩形框
        g.setColor(lineColor);
        g.drawRoundRect(x, y, buttonWidth, buttonHeight, 5, 5);
        // 绘制减号
        g.setColor(Color.black);
        // 减号位于按钮垂直中心
        int centerY = y + (buttonHeight >> 1);
        // The minus stroke is horizontal, the same as in the horizontal renderer.
        g.drawLine(x + padding, centerY, x + buttonWidth - padding, centerY);
    }

    /**
     * 绘制连接线
     *
     * @param g       画笔
     * @param x       起始横坐标
     * @param y       起始纵坐标
     */
    private void drawThroughLink(Graphics g, int x, int y, int cellHeight) {
        g.setColor(lineColor);
        // 连接线
        for (int yMove = y, yEnd = y + cellHeight; yMove < yEnd; yMove += 2, yMove++) {
            g.drawLine(x, yMove, x, yMove);
        }
    }

    /**
     * 绘制拐角
     *
     * @param g       画笔
     * @param x       横坐标
     * @param y       纵坐标
     */
    private void drawCornerLink(Graphics g, int x, int y, int cellHeight) {
        g.setColor(lineColor);
        // 连接线
        int yMove = y, yEnd = y + cellHeight / 2;
        // The dotted column stops at the first step at or past the vertical middle, and the corner
        // turns at that row.
        for (; yMove < yEnd; yMove += 2, yMove++) {
            g.drawLine(x, yMove, x, yMove);
        }
        // 拐角横线, buttonHeight / 2
        int xMove = x;
        // Three dots 2 px apart run right from that row to form the corner's short horizontal leg.
        for (int i = 0; i < 3; i++) {
            // 每2像素绘制一次
            g.drawLine(xMove, yMove, xMove, yMove);
            xMove += 2;
        }
    }
}
