package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.export.chart.model.TreeNodeCellAdapter;
import com.dornemex.abi.export.common.model.ExStyle;

import java.awt.Color;
import java.awt.Graphics;

/**
 * 功能简述:树节点抽象渲染器<br>
 */
public abstract class CellRendererForTreeNode extends CellRendererForString {

    /*----按钮（展开、收起、叶子、连接线）的绘制属性 begin----*/
    /* 连接线、按钮显示的颜色 */
    protected static final Color lineColor = new Color(138, 158, 181);
    /* 按钮（展开、收起）的背景颜色 */
    protected static final Color buttonBgColor = Color.white;
    /* 展开、收起按钮宽 */
    protected static final int buttonWidth = 10;
    /* 展开、收起按钮高 */
    protected static final int buttonHeight = 10;
    /* 每一个缩进的宽 */
    protected static final int indentWidth = buttonWidth + 5 + 2;
    /* 每一个缩进的高 */
    protected static final int indentHeight = 11;
    /*----按钮（展开、收起）的绘制属性 end----*/

    @Override
    public Object draw(CellRenderParameter param) {
        final TreeNodeCellAdapter cellModel = (TreeNodeCellAdapter) param.getCellModel();
        final Graphics jdkGraphics = param.getJdkGraphics();
        final ExStyle cellStyle = param.getCellStyle();

        final int level = cellModel.getLevel();
        final int lastChildLevel = cellModel.getLastChildLevel();
        final boolean isLeafNode = cellModel.isLeaf();
        final boolean isLastChild = cellModel.isLastChild();

        int cornerLinkCount, throughLinkCount;
        // Only a last leaf gets corners. Level 3 with lastChildLevel 1 gives 1 through link and 2
        // corners. With lastChildLevel -1 it gets level corners and a negative through count,
        // which draws no through links.
        if (isLeafNode && isLastChild) {
            // 最后一个叶子节点, 有拐角, 有直线
            cornerLinkCount = (lastChildLevel == -1) ? level : (level - lastChildLevel);
            throughLinkCount = lastChildLevel;
        } else {
            // 仅有直线
            cornerLinkCount = 0;
            throughLinkCount = level;
        }

        drawTree(jdkGraphics, cellModel, cellStyle, throughLinkCount, cornerLinkCount, param.isRTL());
        return cellModel;
    }

    /**
     * 树形图绘制
     *
     * @param g                java.awt.Graphics
     * @param cellModel        单元格模型
     * @param cellStyle        单位格样式
     * @param throughLinkCount 连接线条数
     * @param cornerLinkCount  拐角条数
     * @param rtl              是否是从右至左
     */
    protected abstract void drawTree(Graphics g, TreeNodeCellAdapter cellModel, ExStyle cellStyle,
                                     int throughLinkCount, int cornerLinkCount, boolean rtl);

    /**
     * 绘制展开按钮 (加号按钮)
     *
     * @param g 画笔
     * @param x 起始横坐标
     * @param y 起始纵坐标
     */
    protected void drawCollapsedButton(Graphics g, int x, int y) {
        // (x, y) is the button's centre. The box is shifted half its size up and left, so it spans
        // 5 px each side.
        g.setColor(lineColor);
        final int padding = 2;
        // 横坐标左移(buttonWidth / 2)
        x = x - (buttonWidth >> 1);
        // 纵坐标上移(buttonHeight / 2)
        y = y - (buttonHeight >> 1);

        // 由于padding的存在, 加号的宽为(buttonWidth - 2 * padding)
        g.drawRoundRect(x, y, buttonWidth, buttonHeight, 5, 5);

        // 绘制加号
        g.setColor(Color.black);
        // 横线
        int centerY = y + 5;
        // The fixed offsets of 5 and the buttonWidth bound on the vertical stroke keep the plus
        // centred only while both button sizes are 10.
        g.drawLine(x + padding, centerY, x + buttonWidth - padding, centerY);
        // 竖线
        int centerX = x + 5;
        g.drawLine(centerX, y + padding, centerX, y + buttonWidth - padding);
    }

    /**
     * 绘制叶子按钮 (点)
     *
     * @param g 画笔
     * @param x 起始横坐标
     * @param y 起始纵坐标
     */
    protected void drawLeafButton(Graphics g, int x, int y) {
        // Drawn at (x, y) without centring. drawRect with size 1 outlines a 2 × 2 pixel square.
        g.setColor(lineColor);
        // 绘制一个1：1的矮胖点
        g.drawRect(x, y, 1, 1);
    }
}
