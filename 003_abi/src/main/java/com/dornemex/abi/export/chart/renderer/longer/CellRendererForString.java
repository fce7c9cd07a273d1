/*
 * Draws a cell's text into an AWT Graphics. draw passes the model's toString to drawString, which
 * sets the colour, derives a line height from the current font, and picks a single-line or a
 * wrapping path from the style's no-wrap flag. The wrapping path cuts the text into equal-count
 * chunks and sends each chunk through the single-line path. The single-line path positions text by
 * alignment using the protected padding fields, which subclasses share.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.export.common.model.ExAlign;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.export.common.util.AttributedStringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能简述:字符串渲染器<br>
 */
public class CellRendererForString extends AbstractCellRenderer {

    /**
     * Padding is applied only in some paths. Top padding is used only for TOP alignment and bottom
     * padding only for BOTTOM. Left and right padding are used for LEFT and RIGHT alignment and to
     * narrow the wrap width.
     */
    protected int stringCellBorderPaddingTop = 5;
    protected int stringCellBorderPaddingRight = 2;
    protected int stringCellBorderPaddingBottom = 2;
    protected int stringCellBorderPaddingLeft = 2;
    /**
     * Used when the style has no foreground colour.
     */
    protected Color defaultFontColor = Color.BLACK;

    @Override
    public Object draw(CellRenderParameter param) {
        final Object cellModel = param.getCellModel();
        final Graphics jdkGraphics = param.getJdkGraphics();
        drawString(jdkGraphics, cellModel.toString(), param.getCellStyle(), param.isRTL());
        // The model itself is returned unchanged.
        return cellModel;
    }

    /**
     * 绘制文本, 根据样式决定是否自动换行
     *
     * @param mainGraphics 主绘图对象
     * @param text         文本
     * @param cellStyle    样式
     */
    protected void drawString(Graphics mainGraphics, String text, ExStyle cellStyle, boolean rtl) {
        // Null or empty text draws nothing and leaves the graphics colour untouched.
        if (text == null || text.isEmpty()) {
            return;
        }

        final int x = cellStyle.getxOffset();
        final int y = cellStyle.getyOffset();

        // 设置字体颜色
        mainGraphics.setColor(cellStyle.getForegroundColor() != null ? cellStyle.getForegroundColor() : defaultFontColor);

        // 计算文本高度
        final LineMetrics lineMetrics = mainGraphics.getFont().getLineMetrics("田", ((Graphics2D) mainGraphics).getFontRenderContext());
        // Line height is the font size minus the descent of a full-width glyph in the graphics'
        // current font, rounded. For example, size 12 with descent 2.6 gives round(9.4) = 9. The
        // width is measured later with the style's font instead.
        final int textHeight = Math.round(mainGraphics.getFont().getSize() - lineMetrics.getDescent());

        if (cellStyle.isNoWrap()) {
            drawStringWithoutAutoNewLine(mainGraphics, x, y, cellStyle, text, textHeight, rtl);
        } else {
            drawStringWithAutoNewLine(mainGraphics, x, y, cellStyle, text, textHeight, rtl);
        }

    }

    /**
     * 绘制文本, 不自动换行
     *
     * @param mainGraphics  Graphics
     * @param x             起始横坐标
     * @param y             起始纵坐标
     * @param cellStyle     样式
     * @param text          文本
     * @param textHeight    行高
     */
    protected void drawStringWithoutAutoNewLine(Graphics mainGraphics, int x, int y, ExStyle cellStyle, String text,
                                                int textHeight, boolean rtl) {
        final int cellX = x;
        final int cellY = y;

        Font font = cellStyle.getExFont().toAwtFont();
        final AttributedString attributedString = AttributedStringUtil.getAttributedString(text, font, mainGraphics, rtl);

        // Width is measured from the attributed string's layout and truncated to an int.
        final int textWidth = (int) AttributedStringUtil.getAttributedStringTextWidth(attributedString);

        // 计算水平方向起始位置的坐标
        x = calculateTextX(cellX, cellStyle.getWidth(), textWidth, cellStyle.getHorizontalAlignment());

        // 计算垂直方向起始位置的坐标
        y = calculateTextY(cellY, cellStyle.getHeight(), textHeight, cellStyle.getVerticalAlignment());

        // The computed y is a baseline, which is what Graphics.drawString expects.
        mainGraphics.drawString(attributedString.getIterator(), x, y);
    }

    /**
     * 绘制文本, 自动换行
     *
     * @param mainGraphics  Graphics
     * @param x             起始横坐标
     * @param y             起始纵坐标
     * @param cellStyle     样式
     * @param text          文本
     * @param textHeight    行高
     */
    protected void drawStringWithAutoNewLine(Graphics mainGraphics, int x, int y, ExStyle cellStyle, String text,
                                             int textHeight, boolean rtl) {
        // 判断文本长度 (此时所有文本使用同一字体)
        final int charWidth = mainGraphics.getFont().getSize();
        // Each character is assumed to be a square as wide as the font size, so 10 characters at
        // size 12 are estimated at 120 px.
        final int len = text.length();
        final int textWidth = len * charWidth;
        // For a 100 px wide cell, 100 - 2 - 2 leaves 96 px for text.
        int maxWidth = cellStyle.getWidth() - stringCellBorderPaddingLeft - stringCellBorderPaddingRight;
        if (textWidth <= maxWidth) {
            drawStringWithoutAutoNewLine(mainGraphics, x, y, cellStyle, text, textHeight, rtl);
            return;
        }

        // 每一行的字符个数
        int eachLineCharNumber = maxWidth / charWidth;
        // A cell narrower than one estimated character draws nothing at all, not even a clipped
        // line.
        if (eachLineCharNumber == 0) {
            return;
        }
        // 行数
        int lineNumber = (int) Math.ceil((double) len / eachLineCharNumber);
        // 切割文字
        List<String> strList = new ArrayList<>(lineNumber);
        // With 10 characters and 8 per line, ceil(10/8) = 2 lines, cut as [0,8) and [8,10). The
        // last line is shortened so the cut never passes the text length.
        for (int i = 0, index = 0; i < lineNumber; i++) {
            int toIndex = index + eachLineCharNumber;
            // 最后一行不足一整行时取到文本末尾
            if (index + eachLineCharNumber > len) {
                toIndex = len;
            }
            strList.add(text.substring(index, toIndex));

            index = toIndex;
        }

        for (int i = 0; i < strList.size(); i++) {
            // Each line goes through the single-line path from the same x, so horizontal alignment
            // is applied line by line. Vertical alignment is also applied to each line against the
            // full cell height, starting from the shifted y.
            drawStringWithoutAutoNewLine(mainGraphics, x, y, cellStyle, strList.get(i), textHeight, rtl);
            // Each following line moves down by the line height plus a fixed 6 px gap.
            y += textHeight + 6;
        }
    }

    /**
     * 根据水平方向的对齐方式, 选择文本起始位置的x坐标
     *
     * @param x                    起始横坐标
     * @param cellWidth            单元格宽
     * @param textWidth            文本宽
     * @param horizontalAlignment  水平对齐方式
     */
    protected int calculateTextX(int x, int cellWidth, int textWidth, ExAlign horizontalAlignment) {
        // Any alignment not listed, including null, returns x unchanged with no padding.
        if (ExAlign.LEFT == horizontalAlignment) {
            return x + stringCellBorderPaddingLeft;
        } else if (ExAlign.RIGHT == horizontalAlignment) {
            return x + (cellWidth - textWidth - stringCellBorderPaddingRight);
        } else if (ExAlign.CENTER == horizontalAlignment) {
            // For a 100 px cell and 40 px of text, CENTER gives x+50-20 = x+30. RIGHT gives
            // x+(100-40-2) = x+58.
            return x + (cellWidth >> 1) - (textWidth >> 1);
        }
        return x;
    }

    /**
     * 根据垂直方向对齐方式, 选择文本起始位置y坐标
     *
     * @param y                  起始纵坐标
     * @param cellHeight         单元格高
     * @param textHeight         行高
     * @param verticalAlignment  垂直对齐方式
     */
    protected int calculateTextY(int y, int cellHeight, int textHeight, ExAlign verticalAlignment) {
        // The return value is a baseline. For a cell height of 30 and a text height of 9, MIDDLE
        // gives y+15+4 = y+19, TOP gives y+9+5 = y+14, and BOTTOM gives y+28.
        if (ExAlign.MIDDLE == verticalAlignment) {
            // 居中
            return y + (cellHeight >> 1) + (textHeight >> 1);
        } else if (ExAlign.TOP == verticalAlignment) {
            // 顶端
            return y + textHeight + stringCellBorderPaddingTop;
        } else if (ExAlign.BOTTOM == verticalAlignment) {
            // 底端
            return y + cellHeight - stringCellBorderPaddingBottom;
        }
        // Any other alignment, including null, puts the baseline at the vertical centre without
        // adding the text height.
        return y + (cellHeight >> 1);
    }

}
