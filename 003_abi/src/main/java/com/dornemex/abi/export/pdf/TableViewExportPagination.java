/*
 * Splits a table into page-sized regions in points. cut divides the rows by the body height and
 * the columns by the body width into strips, counting a repeated header at the start of each
 * strip. paginate then combines row and column strips into pages, packing several small regions
 * onto one page when they fit, with 5pt between them. The helpers for repeated header size are
 * also used by TableViewExportJob to measure the last page's width.
 */
package com.dornemex.abi.export.pdf;

import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.export.common.model.RowColRange;
import com.dornemex.abi.export.common.util.UnitUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 表格的PDF分页：按页面可用宽高把行、列切成条带，得到每页要绘制的区域。
 * 尺寸单位为磅（pt），行高列宽先由像素换算再乘以缩放比例。
 */
public class TableViewExportPagination {

    private TableViewExportPagination() {
    }

    /**
     * 每页重复的顶部表头高度（未缩放，pt）。仅当设置了重复顶部表头、且该页从表头之后的行开始时非0；
     * 表头不小于页面高度时不重复。
     */
    public static float handleTopHeadAll(IExportAdapter adapter, float height, int fromRow) {
        // A page starting inside the header already shows it, so nothing is repeated; a page
        // starting at row 0 never gets a repeat.
        if (!adapter.isTopHeaderAll() || fromRow < adapter.getTopHeadRowCount()) {
            return 0f;
        }
        float h = 0f;
        for (int i = 0; i < adapter.getTopHeadRowCount(); i++) {
            h += UnitUtil.pixelToPt(Math.max(0, adapter.getRowHeight(i)));
        }
        // The unscaled header height is compared with height: a header of 40pt on a 30pt page
        // counts as 0, so it is not repeated on every page.
        return h >= height ? 0f : h;
    }

    /**
     * 每页重复的左侧表头宽度（未缩放，pt），规则同handleTopHeadAll。
     */
    public static float handleLeftHeadAll(IExportAdapter adapter, float width, int fromCol) {
        if (!adapter.isLeftHeaderAll() || fromCol < adapter.getLeftHeadColCount()) {
            return 0f;
        }
        float w = 0f;
        for (int i = 0; i < adapter.getLeftHeadColCount(); i++) {
            w += UnitUtil.pixelToPt(Math.max(0, adapter.getColWidth(i)));
        }
        return w >= width ? 0f : w;
    }

    /**
     * 计算所有页的区域。每页至少一个区域；节约纸张时多个小区域放在同一页：
     * hFrugal为true时横向排列（同一列条带的相邻行条带），否则纵向排列（同一行条带的相邻列条带），
     * 区域之间留5pt，与PageBody的摆放一致。行数或列数为0时返回空表。
     */
    public static List<List<RowColRange>> paginate(IExportAdapter adapter, float bodyWidth, float bodyHeight,
            float scale, boolean rowFirst, boolean hFrugal) {
        List<List<RowColRange>> pages = new ArrayList<List<RowColRange>>();
        // With no rows or no columns there are no pages, and TableViewExportJob reports -1 pages.
        if (adapter.getRowCount() <= 0 || adapter.getColCount() <= 0) {
            return pages;
        }
        List<int[]> rowStrips = cut(adapter, bodyHeight, scale, true);
        List<int[]> colStrips = cut(adapter, bodyWidth, scale, false);

        // Strips are packed along the frugal direction: row strips side by side, or column strips
        // one under another.
        if (hFrugal) {
            // Column strips are the outer loop, and the row strips of each are placed side by
            // side. With a 500pt body and regions 200pt wide: 200, then 405, and the third would
            // reach 610, so it starts a new page.
            for (int[] colStrip : colStrips) {
                float colWidth = size(adapter, colStrip, scale, false, bodyWidth);
                List<RowColRange> page = null;
                float used = 0f;
                for (int[] rowStrip : rowStrips) {
                    RowColRange range = new RowColRange(rowStrip[0], rowStrip[1], colStrip[0], colStrip[1]);
                    float w = colWidth + handleLeftHeadAll(adapter, bodyWidth, colStrip[0]) * scale;
                    if (page != null && used + 5f + w <= bodyWidth) {
                        page.add(range);
                        used += 5f + w;
                    } else {
                        page = new ArrayList<RowColRange>();
                        page.add(range);
                        pages.add(page);
                        used = w;
                    }
                }
            }
            return pages;
        }

        // Each row strip takes its column strips one under another, starting a new page when the
        // next one no longer fits; the pages run across first, then down.
        if (rowFirst) {
            for (int[] rowStrip : rowStrips) {
                packVertically(adapter, pages, rowStrip, colStrips, bodyHeight, scale);
            }
        } else {
            // Without rowFirst the pages run down each column strip first, with one region per
            // page.
            for (int[] colStrip : colStrips) {
                for (int[] rowStrip : rowStrips) {
                    List<RowColRange> page = new ArrayList<RowColRange>();
                    page.add(new RowColRange(rowStrip[0], rowStrip[1], colStrip[0], colStrip[1]));
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    private static void packVertically(IExportAdapter adapter, List<List<RowColRange>> pages, int[] rowStrip,
            List<int[]> colStrips, float bodyHeight, float scale) {
        float rowHeight = size(adapter, rowStrip, scale, true, bodyHeight)
                + handleTopHeadAll(adapter, bodyHeight, rowStrip[0]) * scale;
        List<RowColRange> page = null;
        float used = 0f;
        for (int[] colStrip : colStrips) {
            RowColRange range = new RowColRange(rowStrip[0], rowStrip[1], colStrip[0], colStrip[1]);
            if (page != null && used + 5f + rowHeight <= bodyHeight) {
                page.add(range);
                used += 5f + rowHeight;
            } else {
                page = new ArrayList<RowColRange>();
                page.add(range);
                pages.add(page);
                used = rowHeight;
            }
        }
    }

    /**
     * 把行（或列）切成条带 {from, to}，每条加上重复表头后不超过可用长度；单行（列）超长时独占一条。
     */
    private static List<int[]> cut(IExportAdapter adapter, float available, float scale, boolean isRow) {
        List<int[]> strips = new ArrayList<int[]>();
        int count = isRow ? adapter.getRowCount() : adapter.getColCount();
        int from = 0;
        float used = 0f;
        for (int i = 0; i < count; i++) {
            float s = length(adapter, i, scale, isRow, available);
            // i > from keeps at least one line in every strip. Example: 100pt available, heights
            // 40, 40, 40 and no repeated header: 40, then 80, then 120 exceeds 100, so the strip
            // is {0,1}, and row 2 starts a new strip at 0 plus its own 40.
            if (i > from && used + s > available) {
                strips.add(new int[]{from, i - 1});
                from = i;
                float head = isRow ? handleTopHeadAll(adapter, available, from) : handleLeftHeadAll(adapter, available, from);
                used = head * scale;
            } else if (i == from) {
                float head = isRow ? handleTopHeadAll(adapter, available, from) : handleLeftHeadAll(adapter, available, from);
                used = head * scale;
            }
            used += s;
        }
        // The last strip is always closed here; count is at least 1 because paginate returns early
        // on an empty table.
        strips.add(new int[]{from, count - 1});
        return strips;
    }

    private static float size(IExportAdapter adapter, int[] strip, float scale, boolean isRow, float available) {
        float s = 0f;
        for (int i = strip[0]; i <= strip[1]; i++) {
            s += length(adapter, i, scale, isRow, available);
        }
        return s;
    }

    /**
     * 单行高或单列宽，负数按0计；与PageBody一致，单行高不超过页面高度。
     */
    private static float length(IExportAdapter adapter, int index, float scale, boolean isRow, float available) {
        int px = isRow ? adapter.getRowHeight(index) : adapter.getColWidth(index);
        float pt = UnitUtil.pixelToPt(Math.max(0, px)) * scale;
        // Capping at the available length is what lets a single oversized row or column sit alone
        // in its own strip instead of pushing on forever.
        return Math.min(pt, available);
    }
}
