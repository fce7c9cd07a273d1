/*
 * Carries drawing data for a diagonal header cell: split-line end points, per-triangle titles and
 * lean flags, counts, size, font and background color. Every split line starts at the top-left
 * corner.
 */
package com.dornemex.abi.export.common.diagonal;

import com.dornemex.abi.export.common.model.ExFont;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * 十字表头的绘制信息：分割线的端点、各三角形的标题与倾斜、尺寸、字体和底色。
 * 所有分割线都从左上角出发。
 */
public class DiagonalInfo {
    /**
     * End points of the split lines on the row side. Each line runs from getStartPoint to one of
     * these points.
     */
    private Point2D[] rowPoint;
    /**
     * End points of the split lines on the column side, also drawn from the top-left start point.
     */
    private Point2D[] colPoint;
    private boolean[] isLean;
    /**
     * Title text for each triangle of the header. Positions should line up with the lean flags.
     */
    private List<String> titles;
    private int colCount;
    private int rowCount;
    private float width;
    private float height;
    private ExFont font;
    private Color bgColor;

    /**
     * 分割线的起点：左上角
     */
    public Point2D getStartPoint() {
        // A new point at the origin on every call, so callers can't change a shared start point.
        return new Point2D.Double(0, 0);
    }

    public Point2D[] getRowPoint() {
        return rowPoint;
    }

    public void setRowPoint(Point2D[] rowPoint) {
        this.rowPoint = rowPoint;
    }

    public Point2D[] getColPoint() {
        return colPoint;
    }

    public void setColPoint(Point2D[] colPoint) {
        this.colPoint = colPoint;
    }

    public boolean isLean(int index) {
        // Needs setIsLean first, with more than index entries. Otherwise the array access throws.
        return isLean[index];
    }

    public void setIsLean(boolean[] isLean) {
        this.isLean = isLean;
    }

    public List<String> getTitles() {
        return titles;
    }

    public void setTitles(List<String> titles) {
        this.titles = titles;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public ExFont getFont() {
        return font;
    }

    public void setFont(ExFont font) {
        this.font = font;
    }

    public Color getBgColor() {
        return bgColor;
    }

    public void setBgColor(Color bgColor) {
        this.bgColor = bgColor;
    }
}
