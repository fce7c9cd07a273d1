/*
 * Holds page setup values with A4 portrait defaults: paper size and margins, page order, repeated
 * headers, packing direction, scale, watermark text, and header and footer rows.
 * TableViewExportJob converts the sizes with UnitUtil.lomToPt. The header and footer lists and the
 * watermark stay null when not set.
 */
package com.dornemex.abi.export.pdf.model;

import java.util.List;

/**
 * PDF页面设置：纸张与页边距（毫米）、分页顺序、表头重复、缩放、水印及页眉页脚。
 * 由前端的导出设置JSON解析得到，缺省为A4纵向。
 */
public class SetupModel {
    /**
     * The defaults are used as they are whenever no value replaces them.
     */
    private float paperWidth = 210f;
    private float paperHeight = 297f;
    private float marginTop = 25.4f;
    private float marginBottom = 25.4f;
    private float marginLeft = 19.1f;
    private float marginRight = 19.1f;
    /** 先行后列分页 */
    private boolean rowFirst = true;
    /** 每页重复顶部表头 */
    private boolean topHeaderAll;
    /** 每页重复左侧表头 */
    private boolean leftHeaderAll;
    /** 节约纸张时区域横向排列，否则纵向排列 */
    private boolean hFrugal;
    /**
     * May stay null; getScaleModel replaces a null with a new ScaleModel and keeps it.
     */
    private ScaleModel scaleModel;
    private String waterMark;
    /** 页眉：下标0/1/2为左/中/右，每个数组元素为一行 */
    private List<String[]> listHeaderRow;
    /** 页脚：同页眉 */
    private List<String[]> listFooterRow;

    public float getPaperWidth() {
        return paperWidth;
    }

    public float getPaperHeight() {
        return paperHeight;
    }

    public float getMarginTop() {
        return marginTop;
    }

    public float getMarginBottom() {
        return marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public boolean isRowFirst() {
        return rowFirst;
    }

    public boolean isTopHeaderAll() {
        return topHeaderAll;
    }

    public boolean isLeftHeaderAll() {
        return leftHeaderAll;
    }

    public boolean isHFrugal() {
        return hFrugal;
    }

    /**
     * Never null: an absent scale setting is 100%.
     */
    public ScaleModel getScaleModel() {
        // The first call creates and stores the object, so later calls return the same instance.
        if (scaleModel == null) {
            scaleModel = new ScaleModel();
        }
        return scaleModel;
    }

    public String getWaterMark() {
        return waterMark;
    }

    public List<String[]> getListHeaderRow() {
        return listHeaderRow;
    }

    public List<String[]> getListFooterRow() {
        return listFooterRow;
    }

    public static class ScaleModel {
        private float scale = 1f;

        /**
         * A missing or non-positive scale counts as 1.
         */
        public float getScale() {
            // Zero, negative values and NaN all fail the test scale > 0 and give 1, so a scale of
            // 0 or -0.5 exports at 100%.
            return scale > 0 ? scale : 1f;
        }
    }
}
