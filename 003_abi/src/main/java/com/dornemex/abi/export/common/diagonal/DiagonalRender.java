/*
 * Paints a diagonal-split header cell in three steps: a background fill, divider lines from a
 * start point to the split points on the right and bottom edges, and then one title for each
 * triangle between neighbouring split points. draw fills the cell and draws the lines, mirroring
 * the transform when rtl is set, then restores the transform and calls drawText. drawText fans the
 * cell into triangles from the origin and places each title at the triangle's rounded centroid.
 * The info's lean flags decide whether a title is drawn horizontally or rotated. Text is drawn in
 * the unmirrored coordinate system, so the RTL helpers at the end mirror x positions, angles and
 * offsets themselves. Set rtl and lineWidth before calling draw.
 */
package com.dornemex.abi.export.common.diagonal;

import com.dornemex.abi.export.common.util.AttributedStringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

/**
 * 根据DiagonalInfo绘制
 *
 */
public class DiagonalRender {
    /** 十字表头分割线颜色 */
    private static Color DEFAULT_LINE_COLOR = new Color(215, 226, 226);
    // 水平文字的校准表：{角度上限(弧度), 文本宽度偏移比例}
    private double[][] ADJUST_RANGE = new double[][]{
            {10 * Math.PI / 180, 0.1},
            {15 * Math.PI / 180, 0.2},
            {20 * Math.PI / 180, 0.3},
            {30 * Math.PI / 180, 0.4},
            {90 * Math.PI / 180, 0.5}
    };
    
    // 旋转文字的校准表：{角度上限(弧度), 文本宽度偏移比例}
    private double[][] ADJUST_RANGE_FOR_LEAN = new double[][]{
            {20 * Math.PI / 180, 0.3},
            {30 * Math.PI / 180, 0.4},
            {36 * Math.PI / 180, 0.5},
            {45 * Math.PI / 180, 0.6},
            {90 * Math.PI / 180, 0.7}
    };
    
    /**
     * 是否是RTL
     */
    private boolean rtl;

    public boolean isRTL() {
        return rtl;
    }
    
    public void setRTL(boolean rtl) {
        this.rtl = rtl;
    }
    
    /**
     * 设置完整的DiagonalInfo信息
     *
     * @param g
     * @param clip
     * @param info
     * @return void
     */
    public void draw(Graphics g, Shape clip, DiagonalInfo info) {
        // The caller must pass a Graphics2D, or this cast throws ClassCastException.
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        Point2D startPoint = info.getStartPoint();
        g2d.setColor(info.getBgColor());
        Rectangle2D boudns2D = clip.getBounds2D();
        // The fill starts at the graphics origin and uses the clip's width and height truncated to
        // int; the clip's own x and y are ignored.
        g2d.fillRect(0, 0, (int) boudns2D.getWidth(), (int) boudns2D.getHeight());
        
        Point2D[] rowPoint = info.getRowPoint();
        Point2D[] colPoint = info.getColPoint();
        
        g2d.setStroke(new BasicStroke(lineWidth));
        
        // 1. 分割线
        AffineTransform transform = g2d.getTransform();
        // The mirror applies only to the lines: translating by the width and scaling x by -1 maps
        // x to width - x, so with width 200 a point at x 50 lands at 150.
        if (isRTL()) {
            // RTL时水平镜像坐标系
            g2d.translate(info.getWidth(), 0);
            g2d.scale(-1, 1);
        }

        // The loop starts at 1 because rowPoint[0] is the top-right corner. The last entry is the
        // bottom-right corner, so this loop also draws the line to that corner.
        for (int i = 1; i < rowPoint.length; i++) {
            Point2D point2d = rowPoint[i];
            drawLine(g2d, startPoint, point2d, DEFAULT_LINE_COLOR);
        }
        
        // Skips colPoint[0], the bottom-left corner, and the last entry, the bottom-right corner,
        // which the row loop already reached.
        for (int i = 1; i < colPoint.length - 1; i++) {
            Point2D point2d = colPoint[i];
            drawLine(g2d, startPoint, point2d, DEFAULT_LINE_COLOR);
        }
        // The transform must be restored before drawing text, because the text methods mirror
        // positions by hand; drawing under the mirrored transform would also flip the glyphs.
        g2d.setTransform(transform);
        
        // 2. 文字
        drawText(g2d, boudns2D, info);
    }

    /**
     * 绘制单条直线
     *
     * @param g2d
     * @param startPoint
     * @param endPoint
     * @param color
     * @return void
     */
    private void drawLine(Graphics2D g2d, Point2D startPoint, Point2D endPoint, Color color) {
        Line2D line = new Line2D.Double();
        line.setLine(startPoint, endPoint);
        g2d.setColor(color);
        g2d.draw(line);
    }
    
    /**
     * 文本绘制
     *
     * @param g2d
     * @param info
     * @return void
     */
    private void drawText(Graphics2D g2d, Rectangle2D bounds2d, DiagonalInfo info) {
        Point2D[] rowPoint = info.getRowPoint();
        Point2D[] colPoint = info.getColPoint();
        List<String> titles = info.getTitles();
        
        // The triangle list, the titles and the lean flags share the index i, so titles needs at
        // least one entry for each triangle or get(i) throws.
        List<Point2D[]> pickTriangles = pickTriangles(rowPoint, colPoint);
        // 以每个三角形的中心点为基准，加上偏移后绘制文字
        g2d.setColor(Color.black);
        AffineTransform transform = g2d.getTransform();
        for (int i = 0; i < pickTriangles.size(); i++) {
            Point2D[] point2ds = pickTriangles.get(i);
            Point2D weightPoint = getWeightPoint(point2ds);
            double numRotate = getRotate(weightPoint);
            // paintTextLean translates and rotates g2d, which is why the saved transform is put
            // back after every title.
            if (info.isLean(i)) {
                paintTextLean(g2d, titles.get(i), weightPoint, point2ds[1], numRotate, info.getWidth());
            }
            else {
                paintText(g2d, titles.get(i), weightPoint, numRotate, info.getWidth());
            }
            // 每次绘制完需要还原
            g2d.setTransform(transform);
        }
    }
    
    /**
     * 按顺序拆包成三角形
     *
     * @param rowPoint
     * @param colPoint
     * @return List<Point2D[]>
     */
    private List<Point2D[]> pickTriangles(Point2D[] rowPoint, Point2D[] colPoint) {
        // Triangles come first from consecutive right-edge points, top to bottom, then from
        // consecutive bottom-edge points, right to left. With 2 rows and 2 columns this gives four
        // triangles, and the last one spans the leftmost column.
        List<Point2D[]> triangles = new ArrayList<>(rowPoint.length + colPoint.length);
        Point2D oBasePoint = new Point2D.Double(0, 0); // 十字表头只能从0，0点开始
        // 右侧边上的顶点
        for (int i = 0; i < rowPoint.length - 1; i++) {
            Point2D[] triangle = new Point2D[3];
            triangle[0] = oBasePoint;
            triangle[1] = rowPoint[i];
            triangle[2] = rowPoint[i + 1];
            triangles.add(triangle);
        }
        // 底边上的顶点，从右到左
        for (int i = colPoint.length - 1; i > 0; i--) {
            Point2D[] triangle = new Point2D[3];
            triangle[0] = oBasePoint;
            triangle[1] = colPoint[i];
            triangle[2] = colPoint[i - 1];
            triangles.add(triangle);
        }
        return triangles;
    }
    
    /**
     * 求中心点坐标，该方法可以拓展成多边形中心点，现在只计算三角形
     *
     * @param triangle
     * @return Point2D
     */
    private Point2D getWeightPoint(Point2D[] triangle) {
        Point2D basePoint = triangle[0];
        Point2D pointA = triangle[1];
        Point2D pointB = triangle[2];
        // 四舍五入
        double iX = Math.floor(((basePoint.getX() + pointA.getX() + pointB.getX()) / 3) + 0.5);
        double iY = Math.floor(((basePoint.getY() + pointA.getY() + pointB.getY()) / 3) + 0.5);
        Point2D weightPoint = new Point2D.Double(iX, iY);
        return weightPoint;
    }

    /**
     * 计算旋转角度，以绘制的基准坐标位基点
     *
     * @param oWeightPoint
     * @return rotateRad 旋转角度
     */
    private double getRotate(Point2D oWeightPoint) {
        // top-left坐标系原点
        double[] oBasePoint = new double[]{0, 0};
        // The slope is measured from (0,0) because every triangle fans out from that point. A
        // centroid of (133, 33) gives atan(0.248), about 0.243 rad or 13.9 degrees.
        double iDeltaX = oWeightPoint.getX() - oBasePoint[0];
        
        // 分母为0的特殊处理
        if (iDeltaX == 0) {
            // A centroid straight below the origin would divide by zero, so it counts as vertical.
            return Math.PI / 2;
        }
        double iDeltaY = oWeightPoint.getY() - oBasePoint[1];
        double numRotate = Math.atan(iDeltaY / iDeltaX);
        return numRotate;
    }
    
    // 根据旋转角度计算文字起点相对中心点的偏移
    private double[] getStartOffsetFromCenterPoint(Graphics2D g2d, AttributedString drawAtrText, boolean isLean,
            double numRotate) {
        double[][] arrAdjust;
        if (isLean) {
            arrAdjust = ADJUST_RANGE_FOR_LEAN;
        }
        else {
            arrAdjust = ADJUST_RANGE;
        }
        
        double numRotateAbs = Math.abs(numRotate);
        double numAdjustRate = 0.5D;
        // Takes the rate from the first row whose angle bound is at least |angle|. At 13.9 degrees
        // that is 0.2 for horizontal text and 0.3 for rotated text; at 40 degrees it is 0.5 and
        // 0.6. The rate stays 0.5 if no row matches.
        for (int i = 0; i < arrAdjust.length; i++) {
            if (numRotateAbs <= arrAdjust[i][0]) {
                numAdjustRate = arrAdjust[i][1];
                break;
            }
        }
        
        float textWidth = AttributedStringUtil.getAttributedStringTextWidth(drawAtrText);
        
        // X/Y 的偏移计算
        double numOffsetX = -textWidth * numAdjustRate;
        // The vertical offset is half the measured width of one reference character in the current
        // font, used as an approximate glyph size to push the baseline down.
        AttributedString yAbs = AttributedStringUtil.getAttributedString("壹", g2d.getFont(), g2d, isRTL());
        double numOffsetY = AttributedStringUtil.getAttributedStringTextWidth(yAbs) * 0.5D;
        
        double[] result = new double[]{numOffsetX, numOffsetY};
        return result;
    }

    /**
     * 计算文字落点，渲染垂直、水平文字
     */
    private void paintText(Graphics2D g2d, String sText, Point2D centerPoint, double numRotate, double width) {
        AttributedString drawAtrText = AttributedStringUtil.getAttributedString(sText, g2d.getFont(), g2d, isRTL());
        double[] oOffset = getStartOffsetFromCenterPoint(g2d, drawAtrText, false, numRotate);
        double numX = centerPoint.getX() + oOffset[0];
        double numY = centerPoint.getY() + oOffset[1];
        // In RTL, passing -2 * offsetX gives width - numX + 2 * offsetX. With width 200, centre
        // 50, text width 40 and rate 0.5, offsetX is -20, numX is 30 and the result is 130, so the
        // text spans 130 to 170 around the mirrored centre 150.
        numX = moveTextPosition(width, numX, -2 * oOffset[0]);

        g2d.drawString(drawAtrText.getIterator(), (int) numX, (int) numY);
    }
    
    /**
     * 计算文字落点，渲染旋转文字
     */
    private void paintTextLean(Graphics2D g2d, String sText, Point2D centerPoint, Point2D lastPoint, double numRotate,
            double width) {
        AttributedString drawAtrText = AttributedStringUtil.getAttributedString(sText, g2d.getFont(), g2d, isRTL());
        double[] oOffset = getStartOffsetFromCenterPoint(g2d, drawAtrText, true, numRotate);
        
        double iCenterX = centerPoint.getX();
        double iCenterY = centerPoint.getY();
        
        // Only the centre is mirrored here, with no width term, because the text offset is applied
        // later in the rotated system.
        iCenterX = moveTextPosition(width, iCenterX, 0);
        // 先移动再旋转，之后的偏移都是相对于旋转后的坐标系
        g2d.translate(iCenterX, iCenterY);
        // Negating the angle in RTL makes the text slope match the mirrored divider lines.
        g2d.rotate(rotateTextAngle(numRotate));

        // In RTL the negative offset is doubled.
        int iOffsetX = offsetTextPosition((int) oOffset[0]);
        int iOffsetY = (int) oOffset[1];

        g2d.translate(iOffsetX, iOffsetY);
        // Nothing in this class assigns translateX or translateY, so they stay 0 and the text
        // starts at the translated and rotated origin.
        g2d.drawString(drawAtrText.getIterator(), (int) this.translateX, (int) this.translateY);
    }

    /**
     * DiagonalUtil multiplies this width by the export scaling before drawing.
     */
    private float lineWidth = 1;
    private double translateX = 0;
    private double translateY = 0;

    public float getLineWidth() {
        return lineWidth;
    }
    
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Returns numX unchanged when rtl is off.
     */
    public double moveTextPosition(double width, double numX, double sTextWidth) {
        if (isRTL()) {
            // RTL时起点为 总宽度 - 原起点 - 文本宽度
            return width - numX - sTextWidth;
        } else {
            return numX;
        }
    }

    public double rotateTextAngle(double numRotate) {
        if (isRTL()) {
            return -numRotate;
        } else {
            return numRotate;
        }
    }

    public int offsetTextPosition(int numX) {
        if (isRTL()) {
            return 2 * numX;
        } else {
            return numX;
        }
    }
}
