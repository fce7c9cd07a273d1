/*
 * Lays out and paints up to three chart legends (discrete color, continuous color and size) onto
 * one Graphics, each as a titled header band above a body band. The vertical and horizontal entry
 * points only work out each present legend's top-left corner and pass it to drawLegends.
 * drawLegends sizes the shared header and body ExStyle objects and calls the matching drawLegend
 * overload. Each overload paints the header, the body background, the body content through a
 * JsDrawChart instance, and then the borders. Both style objects are changed in place for each
 * legend, so afterwards they hold the last legend's size.
 */
package com.dornemex.abi.export.chart.renderer.longer;

import com.dornemex.abi.core.model.exhibition.common.Legends;
import com.dornemex.abi.export.chart.JsDrawChart;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExAlign;
import com.dornemex.abi.export.common.model.ExBorder;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.export.common.util.AttributedStringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.text.AttributedString;

public class CellRendererForLegend {
    /**
     * Chart engine fetched once in the constructor; every drawLegend overload hands its body
     * content to it.
     */
    private JsDrawChart jsChartRtEnv = null;

    /**
     * JsDrawChart.getInstance can throw ExportJavaScriptException, which propagates from here, so
     * no renderer is built without an engine.
     */
    public CellRendererForLegend() throws ExportJavaScriptException {
        jsChartRtEnv = JsDrawChart.getInstance();
    }

    /**
     * Stacks the present legends top to bottom in discrete, continuous, size order, all at the
     * same x. Each present legend moves the cursor down by the header height, its own body height
     * and the gap. An absent legend takes no space and its y stays 0, which is harmless because
     * drawLegends skips absent legends.
     */
    public void drawVerticalLegends(LegendRenderParameter parameter) {
        int legendGap = parameter.getLegendGap();
        int legendHeaderHeight = parameter.getLegendHeaderHeight();
        int moveY = parameter.getStartY();
        int discreteColorLegendY = 0, continuousColorLegendY = 0, sizeLegendY = 0;

        Legends legends = parameter.getLegends();
        if (legends.getDiscreteColor() != null) {
            discreteColorLegendY = moveY;
            // Example: startY 10, header 20, discrete body 50 and gap 5 put discrete at y 10 and
            // the next present legend at y 85.
            moveY += legendHeaderHeight + parameter.getDiscreteColorLegendBodyHeight() + legendGap;
        }

        if (legends.getContinuousColor() != null) {
            continuousColorLegendY = moveY;
            moveY += legendHeaderHeight + parameter.getContinuousColorLegendBodyHeight() + legendGap;
        }

        // The size legend is always last, so the cursor is not advanced after it.
        if (legends.getSize() != null) {
            sizeLegendY = moveY;
        }

        int x = parameter.getStartX();
        drawLegends(parameter,
                x, discreteColorLegendY,
                x, continuousColorLegendY,
                x, sizeLegendY);
    }

    /**
     * Places the present legends left to right in the same order, all at the start y. Each one
     * advances the cursor by legendWidth plus the gap, because drawLegends gives every legend that
     * same width. Body heights may differ, so the legends' bottoms need not line up.
     */
    public void drawHorizontalLegends(LegendRenderParameter parameter) {
        int legendGap = parameter.getLegendGap();
        int legendWidth = parameter.getLegendWidth();
        int moveX = parameter.getStartX();
        int discreteColorLegendX = 0, continuousColorLegendX = 0, sizeLegendX = 0;

        Legends legends = parameter.getLegends();
        if (legends.getDiscreteColor() != null) {
            discreteColorLegendX = moveX;
            // Example: startX 0, width 100 and gap 10 give discrete 0, continuous 110 and size
            // 220; without a discrete legend the continuous one starts at 0.
            moveX += legendWidth + legendGap;
        }

        if (legends.getContinuousColor() != null) {
            continuousColorLegendX = moveX;
            moveX += legendWidth + legendGap;
        }

        if (legends.getSize() != null) {
            sizeLegendX = moveX;
        }

        int y = parameter.getStartY();
        drawLegends(parameter,
                discreteColorLegendX, y,
                continuousColorLegendX, y,
                sizeLegendX, y);
    }

    /**
     * Draws each non-null legend at its given corner and never reads the corners of absent
     * legends. The main graphics must be a Graphics2D, since it is cast before each call. The body
     * style must be non-null because it is resized unconditionally.
     */
    public void drawLegends(LegendRenderParameter parameter,
                            int discreteColorLegendX, int discreteColorLegendY,
                            int continuousColorLegendX, int continuousColorLegendY,
                            int sizeLegendX, int sizeLegendY) {
        Graphics mainGraphics = parameter.getMainGraphics();
        Legends legends = parameter.getLegends();
        Legends.DiscreteColorLegend discreteColorLegend = legends.getDiscreteColor();
        Legends.ContinuousColorLegend continuousColorLegend = legends.getContinuousColor();
        Legends.SizeLegend sizeLegend = legends.getSize();

        // Only width is initialized here; height is assigned per legend from that legend's body
        // height, while all three legends share the width.
        int height, width = parameter.getLegendWidth();
        int legendHeaderHeight = parameter.getLegendHeaderHeight();

        ExStyle headerStyle = parameter.getHeaderStyle();
        // Only the discrete overload tolerates a null header style, and it then skips the header;
        // the continuous and size overloads read the header style directly.
        if (null != headerStyle) {
            headerStyle.setWidth(width);
            headerStyle.setHeight(legendHeaderHeight);
        }

        ExStyle bodyStyle = parameter.getBodyStyle();

        if (discreteColorLegend != null) {
            // The body style is one object reused by every legend, and drawLegend and drawBorder
            // read its size, so it is resized before each call; otherwise a legend would take the
            // previous legend's height.
            height = parameter.getDiscreteColorLegendBodyHeight();
            // Reset Draw Parameter
            bodyStyle.setWidth(width);
            bodyStyle.setHeight(height);
            drawLegend((Graphics2D) mainGraphics,
                    discreteColorLegendX, discreteColorLegendY,
                    discreteColorLegend, parameter.getDiscreteColorLegendTitle(),
                    headerStyle, bodyStyle,
                    parameter.isRTL());
        }

        if (continuousColorLegend != null) {
            height = parameter.getContinuousColorLegendBodyHeight();
            // Reset Draw Parameter
            bodyStyle.setWidth(width);
            bodyStyle.setHeight(height);
            // parameter.getHeaderStyle() and getBodyStyle() return the same objects resized above,
            // so this call sees the same sizes that a local variable would give.
            drawLegend((Graphics2D) mainGraphics,
                    continuousColorLegendX, continuousColorLegendY,
                    continuousColorLegend, parameter.getContinuousColorLegendTitle(),
                    parameter.getHeaderStyle(), parameter.getBodyStyle(),
                    parameter.isRTL());
        }

        if (sizeLegend != null) {
            height = parameter.getSizeLegendBodyHeight();
            // Reset Draw Parameter
            bodyStyle.setWidth(width);
            bodyStyle.setHeight(height);
            // Only the size overload takes the base diameter, which it forwards unchanged to
            // JsDrawChart.
            drawLegend((Graphics2D) mainGraphics,
                    sizeLegendX, sizeLegendY,
                    sizeLegend, parameter.getSizeLegendTitle(),
                    parameter.getHeaderStyle(), parameter.getBodyStyle(), parameter.getBaseDiameter(),
                    parameter.isRTL());
        }
    }

    /**
     * Paints the header band in three steps: the background, then the title text placed by the
     * style's two alignments, then the border. The foreground color is set before the text is
     * drawn, and the rtl flag is passed to AttributedStringUtil when the title string is built.
     */
    private void drawLegendHeader(Graphics2D mainGraphics, int startX, int startY,
                                  String legendTitle, ExStyle headerStyle,
                                  boolean rtl) {
        int width = headerStyle.getWidth();
        int headerHeight = headerStyle.getHeight();

        drawBackground(mainGraphics, startX, startY, width, headerHeight, headerStyle.getBackgroundColor());
        mainGraphics.setColor(headerStyle.getForegroundColor());
        AttributedString attributedString = AttributedStringUtil.getAttributedString(legendTitle, mainGraphics.getFont(), mainGraphics, rtl);
        int textWidth = (int) AttributedStringUtil.getAttributedStringTextWidth(attributedString);
        LineMetrics lineMetrics = mainGraphics.getFont().getLineMetrics(legendTitle, mainGraphics.getFontRenderContext());
        // Approximate glyph height above the baseline: font size minus descent, rounded; e.g. size
        // 12 with descent 3.0 gives 9.
        int textHeight = Math.round(mainGraphics.getFont().getSize() - lineMetrics.getDescent());

        int x = calculateTextX(startX, width, textWidth, headerStyle.getHorizontalAlignment());
        int y = calculateTextY(startY, headerHeight, textHeight, headerStyle.getVerticalAlignment());
        // x and y give the baseline start, as drawString expects.
        mainGraphics.drawString(attributedString.getIterator(), x, y);

        headerStyle.setWidth(width);
        headerStyle.setHeight(headerHeight);
        // The border is drawn last so its lines sit on top of the background fill.
        drawBorder(mainGraphics, startX, startY, headerStyle);
    }

    /**
     * Continuous color overload. The header is drawn unconditionally, so headerStyle must be
     * non-null, and the body starts directly below the header.
     */
    private void drawLegend(Graphics2D mainGraphics, int startX, int startY,
                            Legends.ContinuousColorLegend legend, String legendTitle,
                            ExStyle headerStyle, ExStyle bodyStyle,
                            boolean rtl) {
        if (legend == null) return;

        int moveY = startY;
        drawLegendHeader(mainGraphics, startX, moveY, legendTitle, headerStyle, rtl);
        moveY += headerStyle.getHeight();

        int width = bodyStyle.getWidth();
        int bodyHeight = bodyStyle.getHeight();

        drawBackground(mainGraphics, startX, moveY, width, bodyHeight, bodyStyle.getBackgroundColor());
        // Graphics.create moves the origin to the body's top-left corner and clips to width by
        // bodyHeight, so JsDrawChart draws in body-local coordinates and cannot paint outside the
        // body.
        Graphics cellGraphics = mainGraphics.create(startX, moveY, width, bodyHeight);

        Legends.ContinuousColorLegend.Gradient gradient = legend.getGradientColor();
        // Without a gradient, all five gradient arguments are passed as null and the legend is
        // still drawn.
        String color1 = gradient == null ? null : gradient.getColor1();
        String color2 = gradient == null ? null : gradient.getColor2();
        String pos = gradient == null ? null : gradient.getPos();
        String color3 = gradient == null ? null : gradient.getColor3();
        String color4 = gradient == null ? null : gradient.getColor4();
        jsChartRtEnv.drawContinuousColorLegend(
                width, bodyHeight,
                legend.getMinText(), legend.getMaxText(),
                legend.getSegmentColor(),
                color1,
                color2,
                pos,
                color3,
                color4,
                cellGraphics,
                rtl);

        drawBorder(mainGraphics, startX, moveY, bodyStyle);
    }

    /**
     * Discrete color overload: when the header style is null, the body is drawn at startY itself
     * and takes the header's place.
     */
    private void drawLegend(Graphics2D mainGraphics, int startX, int startY,
                            Legends.DiscreteColorLegend legend, String legendTitle,
                            ExStyle headerStyle, ExStyle bodyStyle,
                            boolean rtl) {
        if (legend == null) return;

        int moveY = startY;
        if (null != headerStyle) {
            drawLegendHeader(mainGraphics, startX, moveY, legendTitle, headerStyle, rtl);
            moveY += headerStyle.getHeight();
        }

        int width = bodyStyle.getWidth();
        int bodyHeight = bodyStyle.getHeight();
        drawBackground(mainGraphics, startX, moveY, width, bodyHeight, bodyStyle.getBackgroundColor());

        Graphics cellGraphics = mainGraphics.create(startX, moveY, width, bodyHeight);
        jsChartRtEnv.drawDiscreteColorLegend(width, bodyHeight,
                legend.getColors(),
                legend.getTexts(),
                legend.getCaptions(),
                legend.getOthersInfo(),
                cellGraphics,
                rtl);

        drawBorder(mainGraphics, startX, moveY, bodyStyle);
    }

    /**
     * Size overload: the same layout as the continuous one, plus baseDiameter, which is forwarded
     * to JsDrawChart.drawSizeLegend.
     */
    private void drawLegend(Graphics2D mainGraphics, int startX, int startY,
                            Legends.SizeLegend legend, String legendTitle,
                            ExStyle headerStyle, ExStyle bodyStyle,
                            int baseDiameter,
                            boolean rtl) {
        if (legend == null) return;

        int moveY = startY;
        drawLegendHeader(mainGraphics, startX, moveY, legendTitle, headerStyle, rtl);
        moveY += headerStyle.getHeight();

        int width = bodyStyle.getWidth();
        int bodyHeight = bodyStyle.getHeight();
        drawBackground(mainGraphics, startX, moveY, width, bodyHeight, bodyStyle.getBackgroundColor());

        Graphics cellGraphics = mainGraphics.create(startX, moveY, width, bodyHeight);
        jsChartRtEnv.drawSizeLegend(width, bodyHeight,
                legend.getRatios(),
                legend.getTexts(),
                baseDiameter,
                cellGraphics,
                rtl);

        drawBorder(mainGraphics, startX, moveY, bodyStyle);
    }

    /**
     * Fills a band in the given color; a null color leaves the area unpainted. Both the background
     * and the current color are set, so later drawing and clearing on this graphics use that color
     * until it is changed.
     */
    private void drawBackground(Graphics2D g2, int x, int y,
                                int width, int height,
                                Color backgroundColor) {
        if (backgroundColor == null) {
            return;
        }
        g2.setBackground(backgroundColor);
        g2.setColor(backgroundColor);
        // The fill is shifted one pixel right and down, covering x+1 through x+width, so the top
        // and left border lines at x and y stay free of it.
        g2.fillRect(x + 1, y + 1, width, height);
    }

    /**
     * Draws each of the four sides whose ExBorder is non-null, each with its own color and stroke
     * width. The stroke of the last side drawn stays set on the graphics afterwards.
     */
    private void drawBorder(Graphics2D g2, int leftX, int upY, ExStyle style) {

        int width = style.getWidth();
        int height = style.getHeight();

        // The right and bottom lines sit exactly width and height pixels from the origin; e.g.
        // leftX 10 with width 100 puts the right line at x 110.
        int rightX = leftX + width;
        int lowY = upY + height;

        ExBorder border = style.getBorderTop();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(leftX, upY, rightX, upY);
        }

        border = style.getBorderRight();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(rightX, upY, rightX, lowY);
        }

        border = style.getBorderBottom();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(leftX, lowY, rightX, lowY);
        }

        border = style.getBorderLeft();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(leftX, upY, leftX, lowY);
        }

        // Restores the foreground color, so text drawn later on this graphics does not take the
        // last border's color.
        g2.setColor(style.getForegroundColor());
    }

    /**
     * Returns the text start x, with a 2-pixel inset for LEFT and RIGHT. Example: x 10, cell 100
     * and text 40 give 12 for LEFT, 68 for RIGHT and 40 for CENTER, where both widths are halved
     * by shifting.
     */
    private int calculateTextX(int x, int cellWidth, int textWidth, ExAlign horizontalAlignment) {
        if (ExAlign.LEFT == horizontalAlignment) {
            return x + 2;
        } else if (ExAlign.RIGHT == horizontalAlignment) {
            return x + cellWidth - textWidth - 2;
        } else if (ExAlign.CENTER == horizontalAlignment) {
            return x + (cellWidth >> 1) - (textWidth >> 1);
        }
        // Any other alignment, null included, starts the text at the cell's left edge with no
        // inset.
        return x;
    }

    /**
     * Returns the baseline y. TOP puts the baseline textHeight plus 5 below the top, and BOTTOM
     * puts it 2 pixels above the bottom edge.
     */
    private int calculateTextY(int y, int cellHeight, int textHeight, ExAlign verticalAlignment) {
        if (ExAlign.MIDDLE == verticalAlignment) {
            // Example: y 0, cell 20 and text 9 give 0 + 10 + 4 = 14, which centres the glyphs on
            // the middle of the cell.
            return y + (cellHeight >> 1) + (textHeight >> 1);
        } else if (ExAlign.TOP == verticalAlignment) {
            return y + textHeight + 5;
        } else if (ExAlign.BOTTOM == verticalAlignment) {
            return y + cellHeight - 2;
        }
        // Default, null included: the baseline sits on the vertical centre, so the text lies in
        // the upper half.
        return y + (cellHeight >> 1);
    }

    /**
     * Mutable holder for everything the three public draw methods read. It does no checking, so
     * callers must set every field that the present legends use.
     */
    public static class LegendRenderParameter {
        private Legends legends;
        private int legendGap;
        /**
         * One width for every legend, also used as the horizontal step between legends.
         */
        private int legendWidth;
        /**
         * Header band height, applied to the header style and added once per legend when stacking
         * vertically.
         */
        private int legendHeaderHeight;
        private int continuousColorLegendBodyHeight;
        private int discreteColorLegendBodyHeight;
        private int sizeLegendBodyHeight;
        /**
         * Must be a Graphics2D at runtime, since drawLegends casts it before drawing.
         */
        private Graphics mainGraphics;
        private int startX;
        private int startY;
        private String continuousColorLegendTitle;
        private String discreteColorLegendTitle;
        private String sizeLegendTitle;
        /**
         * drawLegends resizes headerStyle and bodyStyle in place, so any caller sharing these
         * objects sees the changed width and height.
         */
        private ExStyle headerStyle;
        private ExStyle bodyStyle;

        /**
         * Used only by the size legend.
         */
        private int baseDiameter;

        private boolean rtl;

        public Legends getLegends() {
            return legends;
        }

        public void setLegends(Legends legends) {
            this.legends = legends;
        }

        public int getLegendGap() {
            return legendGap;
        }

        public void setLegendGap(int legendGap) {
            this.legendGap = legendGap;
        }

        public int getLegendWidth() {
            return legendWidth;
        }

        public void setLegendWidth(int legendWidth) {
            this.legendWidth = legendWidth;
        }

        public int getLegendHeaderHeight() {
            return legendHeaderHeight;
        }

        public void setLegendHeaderHeight(int legendHeaderHeight) {
            this.legendHeaderHeight = legendHeaderHeight;
        }

        public int getContinuousColorLegendBodyHeight() {
            return continuousColorLegendBodyHeight;
        }

        public void setContinuousColorLegendBodyHeight(int continuousColorLegendBodyHeight) {
            this.continuousColorLegendBodyHeight = continuousColorLegendBodyHeight;
        }

        public int getDiscreteColorLegendBodyHeight() {
            return discreteColorLegendBodyHeight;
        }

        public void setDiscreteColorLegendBodyHeight(int discreteColorLegendBodyHeight) {
            this.discreteColorLegendBodyHeight = discreteColorLegendBodyHeight;
        }

        public int getSizeLegendBodyHeight() {
            return sizeLegendBodyHeight;
        }

        public void setSizeLegendBodyHeight(int sizeLegendBodyHeight) {
            this.sizeLegendBodyHeight = sizeLegendBodyHeight;
        }

        public Graphics getMainGraphics() {
            return mainGraphics;
        }

        public void setMainGraphics(Graphics mainGraphics) {
            this.mainGraphics = mainGraphics;
        }

        public int getStartX() {
            return startX;
        }

        public void setStartX(int startX) {
            this.startX = startX;
        }

        public int getStartY() {
            return startY;
        }

        public void setStartY(int startY) {
            this.startY = startY;
        }

        public String getContinuousColorLegendTitle() {
            return continuousColorLegendTitle;
        }

        public void setContinuousColorLegendTitle(String continuousColorLegendTitle) {
            this.continuousColorLegendTitle = continuousColorLegendTitle;
        }

        public String getDiscreteColorLegendTitle() {
            return discreteColorLegendTitle;
        }

        public void setDiscreteColorLegendTitle(String discreteColorLegendTitle) {
            this.discreteColorLegendTitle = discreteColorLegendTitle;
        }

        public String getSizeLegendTitle() {
            return sizeLegendTitle;
        }

        public void setSizeLegendTitle(String sizeLegendTitle) {
            this.sizeLegendTitle = sizeLegendTitle;
        }

        public ExStyle getHeaderStyle() {
            return headerStyle;
        }

        public void setHeaderStyle(ExStyle headerStyle) {
            this.headerStyle = headerStyle;
        }

        public ExStyle getBodyStyle() {
            return bodyStyle;
        }

        public void setBodyStyle(ExStyle bodyStyle) {
            this.bodyStyle = bodyStyle;
        }

        public int getBaseDiameter() {
            return baseDiameter;
        }

        public void setBaseDiameter(int baseDiameter) {
            this.baseDiameter = baseDiameter;
        }

        public boolean isRTL() {
            return rtl;
        }

        public void setRTL(boolean rtl) {
            this.rtl = rtl;
        }
    }
}
