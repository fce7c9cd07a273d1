/*
 * Builds the geometry of a diagonal header from an export adapter and renders it, either onto a
 * caller's Graphics or into PNG bytes. getCrossHeaderInfo adds up the left-header column widths
 * and top-header row heights and scales the sums. It then places split points along the right and
 * bottom edges and sets a lean flag for each title. Both public methods call it and stop early
 * when the adapter has no diagonal titles. getCrossHeader sizes an image and sets a scaled font,
 * then calls draw, which sets up a DiagonalRender from the scaling and the adapter's RTL flag.
 */
package com.dornemex.abi.export.common.diagonal;

import com.dornemex.abi.export.common.model.ExFont;
import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.util.LogUtil;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * 十字表头绘制入口类
 *
 */
public class DiagonalUtil {
    /**
     * 获取十字表头图片
     *
     * @param scaling
     * @param tvAdapter
     * @return byte[]
     */
    public static byte[] getCrossHeader(float scaling, IExportAdapter tvAdapter) {
        // The info here only sizes the image and supplies the font; draw builds it again from the
        // adapter.
        DiagonalInfo info = getCrossHeaderInfo(scaling, tvAdapter);
        if (info == null) {
            return null;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        BufferedImage image =
            new BufferedImage((int) info.getWidth(), (int) info.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        ExFont exFont = info.getFont();
        Font font = exFont.toAwtFont();
        g.setFont(font.deriveFont(font.getSize() * scaling));

        draw(g, scaling, tvAdapter);
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            LogUtil.error("getCrossHeader() occurs an Exception!", e);
        }
        return bytes.toByteArray();
    }

    /**
     * 绘制十字表头
     *
     * @param g
     * @param scaling
     * @param tvAdapter
     * @return void
     */
    public static void draw(Graphics g, float scaling, IExportAdapter tvAdapter) {
        DiagonalInfo info = getCrossHeaderInfo(scaling, tvAdapter);
        if (info == null) {
            return;
        }
        DiagonalRender render = new DiagonalRender();
        // The default stroke of 1 is scaled, so a scaling of 1.5 draws 1.5-pixel lines.
        render.setLineWidth(render.getLineWidth() * scaling);
        render.setRTL(tvAdapter.isRTL());
        Rectangle cellShape = new Rectangle((int) info.getWidth(), (int) info.getHeight());
        render.draw(g, cellShape, info);
    }
    
    private static DiagonalInfo getCrossHeaderInfo(float scaling, IExportAdapter tvAdapter) {
        List<String> diagonalTitles = tvAdapter.getDiagonalTitles();
        if (diagonalTitles == null) {
            return null;
        }
        float width = 0f;
        int leftHeadColCount = tvAdapter.getLeftHeadColCount();
        int topHeadRowCount = tvAdapter.getTopHeadRowCount();
        for (int i = 0; i < leftHeadColCount; i++) {
            width += tvAdapter.getColWidth(i);
        }
        float height = 0f;
        for (int i = 0; i < topHeadRowCount; i++) {
            height += tvAdapter.getRowHeight(i);
        }
        width *= scaling;
        height *= scaling;

        DiagonalInfo info = new DiagonalInfo();
        // 分割点数量为行数/列数+1
        Point2D[] rowPoint = new Point2D[topHeadRowCount + 1];
        Point2D[] colPoint = new Point2D[leftHeadColCount + 1];
        // One flag for each triangle: row triangles first, then column triangles.
        boolean[] isLean = new boolean[topHeadRowCount + leftHeadColCount];
        // 起点为右上角
        double x;
        double y;
        x = width;
        y = 0;
        Point2D p = new Point2D.Double(x, y);
        rowPoint[0] = p;
        for (int i = 0; i < topHeadRowCount; i++) {
            y += tvAdapter.getRowHeight(i) * scaling;
            p = new Point2D.Double(x, y);
            rowPoint[i + 1] = p;
            isLean[i] = true;
        }
        // 起点为左下角
        x = 0;
        y = height;
        p = new Point2D.Double(0, y);
        colPoint[0] = p;
        for (int i = 0; i < leftHeadColCount; i++) {
            x += tvAdapter.getColWidth(i) * scaling;
            p = new Point2D.Double(x, y);
            colPoint[i + 1] = p;
            // Column i's triangle sits at index length - 1 - i because pickTriangles walks the
            // bottom edge right to left. The leftmost column (i = 0) stays horizontal and the
            // others are rotated, so 2 rows and 2 columns give [true, true, true, false].
            isLean[isLean.length - 1 - i] = i > 0;// 索引从最右到最左
        }

        info.setRowPoint(rowPoint);
        info.setColPoint(colPoint);
        info.setIsLean(isLean);
        info.setTitles(diagonalTitles);
        info.setColCount(leftHeadColCount);
        info.setRowCount(topHeadRowCount);
        info.setWidth(width);
        info.setHeight(height);
        ExFont font = new ExFont();
        font.setFontSize((int) (font.getFontSize() * scaling));
        info.setFont(font);
        info.setBgColor(tvAdapter.getRowHeadColor());
        return info;
    }

}
