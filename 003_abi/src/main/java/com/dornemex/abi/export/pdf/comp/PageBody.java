/*
 * Lays out the table area of one exported PDF page as iText ColumnText blocks. createContent turns
 * each RowColRange of the page into a PdfPTable, places it beside or below the previous one, and
 * may add a legend block after it. createContentOfLengend returns only the legend. Each table gets
 * its repeated top-header rows first, then for every row the repeated left-header cells and the
 * body cells; merge ranges become row and column spans, and cells they cover are skipped. Cell
 * content, over-wide no-wrap text and legends are drawn later by the PdfPCellEvent inner classes,
 * and setPageIndex should come before createContent because pageIndex drives the last-page legend
 * test.
 */
package com.dornemex.abi.export.pdf.comp;

import com.dornemex.abi.export.chart.renderer.longer.CellRendererForLegend;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExBorder;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.export.common.model.RowColRange;
import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.export.pdf.QingPdfPTable;
import com.dornemex.abi.export.pdf.TableViewExportJob;
import com.dornemex.abi.export.pdf.TableViewExportPagination;
import com.dornemex.abi.export.pdf.model.DimensionFloat;
import com.dornemex.abi.util.LogUtil;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGraphics2D;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a page's table area from precomputed row/column ranges; the body size and origin, the
 * model, the adapter and the job come from BasicPainter.
 */
public class PageBody extends BasicPainter {

    /**
     * Zero-based page number, zero until setPageIndex is called; it is compared with the job's
     * page count to decide whether legends follow the tables.
     */
    private int pageIndex;
    /**
     * Row/column ranges shown on this page; one PdfPTable is built for each, in list order.
     */
    private List<RowColRange> listPageScope;
    /**
     * Scaled height of the repeated top header, set on the first getRowColDimension call; zero
     * counts as not yet computed, so a header of height zero is recomputed on every call.
     */
    private float topHeadHeight;
    /**
     * Scaled width of the repeated left header, cached the same way as topHeadHeight.
     */
    private float leftHeadWidth;
    /**
     * Titles for the diagonal corner cell; when the list is non-empty, cell (0,0) gets the job's
     * diagonal event instead of normal content.
     */
    private List<String> diagonalTitles;
    /**
     * Export scale factor, applied to every pixel-to-point size, padding and border width.
     */
    private float scale;
    private float legendGapPT;
    /**
     * Right-to-left flag; the constructor leaves it false when the job has no adapter.
     */
    private boolean rtl;

    public PageBody(TableViewExportJob exportJob, List<RowColRange> scopes) {
        super(exportJob);
        this.listPageScope = scopes;
        this.diagonalTitles = this.getTableAdapter().getDiagonalTitles();
        this.scale = this.model.getScaleModel().getScale();
        // Gap between a table and its legend, converted from pixels to points and scaled like
        // every other size.
        this.legendGapPT = UnitUtil.pixelToPt(tableAdapter.getLegendGap()) * this.scale;
        this.rtl = exportJob.getTableAdapter() != null && exportJob.getTableAdapter().isRTL();
    }

    @Override
    public List<ColumnText> createContent(PdfContentByte pdfContentByte) throws DocumentException {
        ArrayList<ColumnText> cts = new ArrayList<>();
        // With no ranges the list stays empty, so the page body draws nothing.
        if (listPageScope == null || listPageScope.isEmpty()) {
            return cts;
        }
        // x starts at the body's left edge and moves right as side-by-side tables are placed; lly
        // is the body's top edge, which the tables hang down from.
        float x = getX();
        float y = 0;
        float lly = getHeight() + getY();
        DimensionFloat dimen = null;
        // Each range gets its own ColumnText; dimen keeps the previous range's size so the next
        // placement can step past it.
        for (int i = 0; i < listPageScope.size(); i++) {
            RowColRange rowColPage = listPageScope.get(i);
            PdfPTable table = createPdfPTable(rowColPage);
            ColumnText ct = new ColumnText(pdfContentByte);
            float lowLeftX;
            float lowRightX;
            float lowRightY;
            float upRightY;
            // The first range is anchored at the top: lowRightY carries the top edge lly, and
            // upRightY carries the table's bottom, lly minus its height.
            if (dimen == null) {
                dimen = getRowColDimension(rowColPage);
                // x开始坐标
                if (rtl) {
                    // In right-to-left mode the first table shifts so its right edge meets the
                    // body's right edge; for example, x 36, body width 500 and table width 300
                    // give x 236.
                    x += getWidth() - dimen.getWidth();
                }
                lowLeftX = x;
                lowRightX = x + dimen.getWidth();
                lowRightY = lly;
                upRightY = lly - dimen.getHeight();
                ct.setSimpleColumn(lowLeftX, lowRightY, lowRightX, upRightY);
            } else {
                // In horizontal-frugal mode later ranges sit to the right of the previous one, 5pt
                // apart, and the column reaches down to the body's bottom at getY() rather than to
                // the table's own height.
                if (model.isHFrugal()) {
                    // x advances by the previous range's width before dimen is recomputed, so
                    // these two steps must stay in this order; for example, x 36 and a 200pt table
                    // give x 241.
                    x = x + dimen.getWidth() + 5f;
                    lowLeftX = x;
                    dimen = getRowColDimension(rowColPage);
                    lowRightX = x + dimen.getWidth();
                    lowRightY = lly;
                    upRightY = getY();
                    ct.setSimpleColumn(lowLeftX, lowRightY, lowRightX, upRightY);
                } else {
                    // Otherwise ranges stack downward: y adds up each earlier height plus 5pt, and
                    // the new column's top is lly minus y.
                    y = y + dimen.getHeight() + 5f;
                    lowLeftX = x;
                    dimen = getRowColDimension(rowColPage);
                    lowRightX = x + dimen.getWidth();
                    lowRightY = lly - y;
                    upRightY = getY();
                    ct.setSimpleColumn(lowLeftX, lowRightY, lowRightX, upRightY);
                }
            }
            ct.addElement(table);
            cts.add(ct);
            // Legends follow the tables only on the last page, and only when the job does not give
            // them a page of their own. This runs once per range, so a page with several ranges
            // gets a legend beside each one.
            if (pageIndex == exportJob.getPageCount() - 1 && !exportJob.isLegendInOnePage() && tableAdapter.getLegendNumber() > 0) {
                addLegends(cts, pdfContentByte, lowLeftX, lowRightX, lowRightY, upRightY);
            }
        }
        return cts;
    }

    /**
     * Produces only the legend, for a page that holds legends alone. The anchor is a zero-width
     * column at the body's left edge (its right edge in right-to-left mode) spanning the full body
     * height.
     */
    @Override
    public List<ColumnText> createContentOfLengend(PdfContentByte pdfContentByte) throws DocumentException {
        ArrayList<ColumnText> cts = new ArrayList<>();
        if (tableAdapter.getLegendNumber() > 0) {
            float x = getX();
            if (rtl) {
                x += getWidth();
            }
            float lly = getHeight() + getY();
            float lowLeftX = x;
            float lowRightX = x;
            float lowRightY = lly;
            float upRightY = getY();
            addLegends(cts, pdfContentByte, lowLeftX, lowRightX, lowRightY, upRightY);
        }
        return cts;
    }

    /**
     * Creates a PdfPTable with the cells of RowColRange, already initialized.
     */
    private PdfPTable createPdfPTable(RowColRange rowColPage) throws DocumentException {
        // The column count includes both ends; for example, columns 3 to 7 give 5.
        int colCount = rowColPage.getToCol() - rowColPage.getFromCol() + 1;
        QingPdfPTable table = new QingPdfPTable(colCount);
        table.setLockedWidth(true);
        // Widths are locked, so each column gets exactly its scaled pixel width, which getColWidth
        // caps at the body width.
        float[] totalWidth = new float[colCount];
        for (int i = 0; i < colCount; i++) {
            totalWidth[i] = getColWidth(rowColPage.getFromCol() + i);
        }
        // In right-to-left mode the widths are mirrored to line up with the reversed cell order
        // that tableAddCell produces.
        reverseWidth(colCount, totalWidth);
        table.setTotalWidth(totalWidth);
        // cells
        int rowEnd = rowColPage.getToRow();
        int colEnd = rowColPage.getToCol();
        // Collects every merge range whose first cell falls in this table, header cells included,
        // for the split step below.
        List<RowColRange> listMergeRange = new ArrayList<>();
        // Top-header rows must go in before any body row, because PdfPTable fills cells row by row
        // in insertion order.
        addTopHeadCell(table, rowColPage, listMergeRange, totalWidth, colCount);
        for (int r = rowColPage.getFromRow(); r <= rowEnd; r++) {
            // Each row begins with the repeated left-header cells, followed by the range's body
            // cells.
            addLeftHeadCell(table, rowColPage, listMergeRange, totalWidth, colCount, r);
            List<PdfPCell> cellList = getCellList(rowColPage, colEnd, r, rowEnd, listMergeRange);
            tableAddCell(table, cellList);
        }
        // A merge range that runs past this table's last row or column is split: newMergeRange
        // keeps the part on this page, and mergeRange is narrowed to start just after it. For
        // example, rows 8 to 12 with rowEnd 10 become 8–10 and 11–12.
        for (RowColRange mergeRange : listMergeRange) {
            RowColRange newMergeRange = new RowColRange(mergeRange);
            if (mergeRange.getToRow() >= rowEnd + 1) {
                newMergeRange.setFromRow(mergeRange.getFromRow());
                newMergeRange.setToRow(rowEnd);
                mergeRange.setFromRow(rowEnd + 1);
            }
            if (mergeRange.getToCol() >= colEnd + 1) {
                newMergeRange.setFromCol(mergeRange.getFromCol());
                newMergeRange.setToCol(colEnd);
                mergeRange.setFromCol(colEnd + 1);
            }
            // 合并区域在当前区域内或有交集，则需要重新设置下合并区域
            if (isValid(newMergeRange) && !newMergeRange.equals(mergeRange) && (tableAdapter.isTopHeaderAll() || tableAdapter.isLeftHeaderAll())) {
                this.getTableAdapter().getMergeRanges().add(newMergeRange);
            }
        }
        return table;
    }

    /**
     * Builds the body cells of row r across the range's columns, with edge flags so outer borders
     * can be drawn; covered cells of a merge come back null and are left out.
     */
    private List<PdfPCell> getCellList(RowColRange rowColPage, int colEnd, int r, int rowEnd, List<RowColRange> listMergeRange) {
        List<PdfPCell> cellList = new ArrayList<>(16);
        for (int c = rowColPage.getFromCol(); c <= colEnd; c++) {
            boolean isRowStart = r == rowColPage.getFromRow();
            boolean isRowEnd = r == rowEnd;
            boolean isColStart = c == rowColPage.getFromCol();
            boolean isColEnd = c == colEnd;
            PdfPCell cell = createPdfPCell(r, c, listMergeRange, isRowStart, isRowEnd, isColStart, isColEnd, colEnd);
            if (cell != null) {
                cellList.add(cell);
            }
        }
        return cellList;
    }

    /**
     * Single-column table of locked width that holds one legend cell.
     */
    private PdfPTable createTableOfLengend(float totalWidth) throws DocumentException {
        int colCount = 1;
        PdfPTable table = new PdfPTable(colCount);
        table.setLockedWidth(true);
        float[] totalWidths = new float[]{totalWidth};
        table.setTotalWidth(totalWidths);
        return table;
    }

    /**
     * Rejects only ranges that are a single cell or inverted in both directions; a range spanning
     * more than one row or more than one column passes, such as row 5 only across columns 2 to 4.
     */
    private boolean isValid(RowColRange range) {
        if (range.getFromCol() >= range.getToCol() && range.getFromRow() >= range.getToRow()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取cell信息，同时加入合并信息
     */
    private PdfPCell createPdfPCell(int r, int c, List<RowColRange> listMergeRange, boolean isRowStart, boolean isRowEnd, boolean isColStart, boolean isColEnd, int colEndIndex) {
        boolean isFirstMergeCell = false;
        PdfPCell cell = new PdfPCell();
        int mergeColNumber = 1;
        // Only the top-left cell of a merge range produces a PdfPCell; every other cell in the
        // range returns null because the span covers it.
        RowColRange mergeRange = getCellMergeRange(r, c);
        if (mergeRange != null) {
            isFirstMergeCell = isFirstMergeCell(mergeRange, r, c);
            if (!isFirstMergeCell) {
                return null;
            }
            // mergeColNumber counts merged columns only up to the table's last column and is used
            // only for the width passed to fitCellHandle, while colspan keeps the full range; for
            // example, columns 4 to 9 with colEndIndex 6 give 3 and 6.
            mergeColNumber = (mergeRange.getToCol() < colEndIndex ? mergeRange.getToCol() : colEndIndex) - mergeRange.getFromCol() + 1;
            cell.setRowspan((mergeRange.getToRow() - mergeRange.getFromRow()) + 1);
            cell.setColspan(mergeRange.getToCol() - mergeRange.getFromCol() + 1);
            // Recorded so createPdfPTable can split ranges that run past this table.
            listMergeRange.add(mergeRange);
        }
        // The corner cell with diagonal titles is drawn by the job's diagonal event; forcing both
        // end flags gives it default right and bottom borders.
        if (r == 0 && c == 0 && diagonalTitles != null && !diagonalTitles.isEmpty()) {
            cell.setCellEvent(exportJob.getDiagonalCellEvent());
            isColEnd = true;
            isRowEnd = true;
            setCellStyle(cell, getTableAdapter().styleAt(r, c), isRowStart, isRowEnd, isColStart, isColEnd);
        } else {
            // Content is drawn later by ChartCellEvent; fitCellHandle checks fit against the
            // visible merged width.
            setCellContent(r, c, cell);
            setCellStyle(cell, getTableAdapter().styleAt(r, c), isRowStart, isRowEnd, isColStart, isColEnd);
            fitCellHandle(cell, getColWidth(c, mergeColNumber));
        }
        // The fixed height is the row's height, or the summed span for a merge start cell, set a
        // tiny amount below the computed value.
        float rowHeight = getRowHeight(isFirstMergeCell, isColEnd, cell, r);
        cell.setFixedHeight(rowHeight - 0.0001f);
        return cell;
    }

    private void setCellContent(int row, int col, PdfPCell cell) {
        cell.setCellEvent(new ChartCellEvent(row, col, tableAdapter.styleAt(row, col)));
    }

    /**
     * Sums the heights of the spanned rows only for a merge start cell that is also flagged as the
     * last column; any other cell takes its own row height. The sum stops at the body height, so
     * rows of 20, 20 and 20pt with rowspan 3 give 60 unless the body is shorter.
     */
    private float getRowHeight(boolean isFirstMergeCell, boolean isColEnd, PdfPCell cell, int row) {
        float rowHeight = 0;
        if (isFirstMergeCell && isColEnd) {
            for (int i = row; i < row + cell.getRowspan(); i++) {
                rowHeight += getRowHeight(i);
                if (rowHeight > getHeight()) {
                    rowHeight = getHeight();
                    break;
                }
            }
        } else {
            rowHeight = getRowHeight(row);
        }
        return rowHeight;
    }

    /**
     * Applies an ExStyle to a cell. A border set in the style is drawn at half its width times
     * scale; a missing border gets a default ExBorder only on the table's outer edges, as chosen
     * by the flags.
     */
    private void setCellStyle(PdfPCell cell, ExStyle style, boolean isRowStart, boolean isRowEnd, boolean isColStart, boolean isColEnd) {
        cell.setNoWrap(style.isNoWrap());
        if (style.getBackgroundColor() != null) {
            cell.setBackgroundColor(style.getBackgroundColor());
        }

        // Recolours every chunk of an existing phrase using a copy of the phrase font, so the
        // original font object keeps its colour.
        if (style.getForegroundColor() != null && cell.getPhrase() != null) {
            Font font = new Font(cell.getPhrase().getFont());
            font.setColor(style.getForegroundColor());
            ArrayList<Element> chunks = cell.getPhrase().getChunks();
            for (Element element : chunks) {
                Chunk chunk = (Chunk) element;
                chunk.setFont(font);
            }
        }
        // Paddings are multiplied by scale on each call, so each cell should pass through here
        // only once.
        cell.setPaddingTop(cell.getPaddingTop() * scale);
        cell.setPaddingBottom(cell.getPaddingBottom() * scale);
        cell.setPaddingLeft(cell.getPaddingLeft() * scale);
        cell.setPaddingRight(cell.getPaddingRight() * scale);
        cell.setVerticalAlignment(transferAlign(style.getVerticalAlignment()));
        cell.setHorizontalAlignment(transferAlign(style.getHorizontalAlignment()));
        ExBorder border;

        border = style.getBorderLeft();
        if (border == null) {
            // In right-to-left order the visual left edge belongs to the last logical column, so
            // the start and end flags swap; no default left border is drawn when left headers
            // repeat.
            boolean startFlag = rtl ? isColEnd : isColStart;
            if (startFlag && !tableAdapter.isLeftHeaderAll()) {
                // use default border
                border = new ExBorder();
                // Border width is halved and then scaled; for example, width 2 at scale 1.5 gives
                // 1.5pt.
                cell.setBorderWidthLeft(border.getBorderWidth() / 2f * this.scale);
                cell.setBorderColorLeft(border.getBorderColor());
            } else {
                cell.setBorderWidthLeft(0);
            }
        } else {
            cell.setBorderWidthLeft(border.getBorderWidth() / 2f * this.scale);
            cell.setBorderColorLeft(border.getBorderColor());
        }

        border = style.getBorderRight();
        if (style.getBorderRight() == null) {
            // The visual right edge is the last column, or the first column in right-to-left
            // order.
            boolean startFlag = rtl ? isColStart : isColEnd;
            if (startFlag) {
                // use default border
                border = new ExBorder();
                cell.setBorderWidthRight(border.getBorderWidth() / 2f * this.scale);
                cell.setBorderColorRight(border.getBorderColor());
            } else {
                cell.setBorderWidthRight(0);
            }
        } else {
            cell.setBorderWidthRight(border.getBorderWidth() / 2f * this.scale);
            cell.setBorderColorRight(border.getBorderColor());
        }

        border = style.getBorderTop();
        if (style.getBorderTop() == null) {
            // A default top border goes only on the table's first row, and not when top headers
            // repeat on each page.
            if (isRowStart && !tableAdapter.isTopHeaderAll()) {
                // use default border
                border = new ExBorder();
                cell.setBorderWidthTop(border.getBorderWidth() / 2f * this.scale);
                cell.setBorderColorTop(border.getBorderColor());
            } else {
                cell.setBorderWidthTop(0);
            }
        } else {
            cell.setBorderWidthTop(border.getBorderWidth() / 2f * this.scale);
            cell.setBorderColorTop(border.getBorderColor());
        }

        border = style.getBorderBottom();
        if (style.getBorderBottom() == null) {
            // A default bottom border goes only on the last row of the range.
            if (isRowEnd) {
                // use default border
                border = new ExBorder();
                cell.setBorderWidthBottom(border.getBorderWidth() / 2f * this.scale);
                cell.setBorderColorBottom(border.getBorderColor());
            } else {
                cell.setBorderWidthBottom(0);
            }
        } else {
            cell.setBorderWidthBottom(border.getBorderWidth() / 2f * this.scale);
            cell.setBorderColorBottom(border.getBorderColor());
        }
    }

    /**
     * check this cell is the first cell of the merge range.
     */
    private boolean isFirstMergeCell(RowColRange mergeRange, int row, int col) {
        if (mergeRange == null) {
            return false;
        }
        if (row == mergeRange.getFromRow() && col == mergeRange.getFromCol()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans the adapter's list in order and returns the first range that contains the cell, or
     * null when there is none or the list is null; ranges appended by createPdfPTable are checked
     * after the earlier ones.
     */
    private RowColRange getCellMergeRange(int row, int col) {
        List<RowColRange> mergeRanges = this.getTableAdapter().getMergeRanges();
        if (mergeRanges == null) {
            return null;
        }
        for (RowColRange range : mergeRanges) {
            if (row >= range.getFromRow() && row <= range.getToRow() && col >= range.getFromCol() && col <= range.getToCol()) {
                return range;
            }
        }
        return null;
    }

    /**
     * 计算区域实际的宽度和高度
     */
    private DimensionFloat getRowColDimension(RowColRange rowColPage) {
        // Header sizes come from the pagination helper, using this range's first row and column,
        // and are scaled once; later ranges reuse the cached values.
        if (topHeadHeight == 0) {
            // 首次调用的时候对topHeadHeight赋值
            topHeadHeight = TableViewExportPagination.handleTopHeadAll(tableAdapter, getHeight(), rowColPage.getFromRow());
            topHeadHeight = topHeadHeight * this.scale;
        }
        if (leftHeadWidth == 0) {
            leftHeadWidth = TableViewExportPagination.handleLeftHeadAll(tableAdapter, getWidth(), rowColPage.getFromCol());
            leftHeadWidth = leftHeadWidth * this.scale;
        }
        // Adds up the scaled row heights and column widths of the range, ends included, then adds
        // the header sizes; for example, rows of 20 and 30pt with a 15pt top header give a height
        // of 65.
        float h = 0, w = 0;
        for (int i = rowColPage.getFromRow(); i <= rowColPage.getToRow(); i++) {
            h = h + getRowHeightOrColumnWidth(i, true);
        }
        for (int i = rowColPage.getFromCol(); i <= rowColPage.getToCol(); i++) {
            w = w + getRowHeightOrColumnWidth(i, false);
        }
        return new DimensionFloat(w + leftHeadWidth, h + topHeadHeight);
    }

    /**
     * 获取行高或列宽，isRow为true时获取行高
     */
    private float getRowHeightOrColumnWidth(int index, boolean isRow) {
        if (isRow) {
            return getRowHeight(index);
        } else {
            return getColWidth(index);
        }
    }

    /**
     * Converts a pixel row height to scaled points, treating a negative height as zero and capping
     * the result at the body height.
     */
    private float getRowHeight(int row) {
        int h = getTableAdapter().getRowHeight(row);
        if (h < 0) {
            h = 0;
        }
        float height = UnitUtil.pixelToPt(h) * this.scale;
        if (height > getHeight()) {
            height = getHeight();
        }
        return height;
    }

    /**
     * Same conversion for a column width, capped at the body width.
     */
    private float getColWidth(int col) {
        int w = getTableAdapter().getColWidth(col);
        if (w < 0) {
            w = 0;
        }
        float width = UnitUtil.pixelToPt(w) * this.scale;
        if (width > getWidth()) {
            width = getWidth();
        }
        return width;
    }

    /**
     * Width of several merged columns, computed as the given column's width times the count; for
     * example, 40pt and 3 give 120pt.
     */
    private float getColWidth(int colIndex, int mergeColNumber) {
        float width = getColWidth(colIndex);
        return width * mergeColNumber;
    }

    /**
     * Changes a cell only if it is no-wrap and its first chunk plus left padding is wider than
     * cellWidth; the phrase then moves into a FitCellEvent, which draws it into a template cut to
     * the cell size.
     */
    private void fitCellHandle(PdfPCell cell, float cellWidth) {
        if (cell.getPhrase() == null) {
            return;
        }
        Phrase phrase = cell.getPhrase();
        Chunk chunk = (Chunk) phrase.getChunks().get(0);
        if (!cell.isNoWrap() || cell.getPaddingLeft() + chunk.getWidthPoint() <= cellWidth) {
            return;
        }
        cell.setPhrase(null);
        cell.setCellEvent(new FitCellEvent(phrase));
    }


    /**
     * Adds the top header cells to the table, repeated on every page.
     */
    private void addTopHeadCell(QingPdfPTable table, RowColRange rowColPage, List<RowColRange> listMergeRange, float[] totalWidth, int colCount) throws DocumentException {
        // Top-header rows are added only when they repeat and this page starts below them; on
        // earlier pages the header rows are ordinary rows of the range.
        if (!(tableAdapter.isTopHeaderAll() && rowColPage.getFromRow() >= tableAdapter.getTopHeadRowCount())) {
            return;
        }
        for (int r = 0; r < tableAdapter.getTopHeadRowCount(); r++) {
            // When left headers also repeat, the first header row widens the table to include the
            // left-header columns and adds their corner cells, once per table.
            if (tableAdapter.isLeftHeaderAll() && rowColPage.getFromCol() >= tableAdapter.getLeftHeadColCount() && r == 0) {
                resetColumnCount(colCount, totalWidth, table);
                List<PdfPCell> cellList = new ArrayList<>(tableAdapter.getLeftHeadColCount());
                for (int c = 0; c < tableAdapter.getLeftHeadColCount(); c++) {
                    // Corner cells get no edge flags, so their default edges are zero and only
                    // their style's borders show.
                    PdfPCell cell = createPdfPCell(r, c, listMergeRange, false, false, false, false, rowColPage.getToCol());
                    if (cell != null) {
                        cellList.add(cell);
                    }
                }
                tableAddCell(table, cellList);
            }
            List<PdfPCell> cellList = new ArrayList<>(16);
            for (int c = rowColPage.getFromCol(); c <= rowColPage.getToCol(); c++) {
                // Only the last column is flagged, which gives the header row a default right
                // edge.
                boolean isColEnd = (c == rowColPage.getToCol());
                PdfPCell cell = createPdfPCell(r, c, listMergeRange, false, false, false, isColEnd, rowColPage.getToCol());
                if (cell != null) {
                    cellList.add(cell);
                }

            }
            tableAddCell(table, cellList);
        }
    }

    /**
     * In right-to-left mode the list is reversed in place, so the first logical column lands
     * rightmost.
     */
    private void tableAddCell(QingPdfPTable table, List<PdfPCell> cellList) {
        if (rtl) {
            Collections.reverse(cellList);
        }
        for (PdfPCell cell : cellList) {
            table.addCell(cell);
        }
    }

    /**
     * Mirrors the widths in place for right-to-left; with an odd count the middle entry stays put,
     * so 5 columns swap 0 with 4 and 1 with 3.
     */
    private void reverseWidth(int colCount, float[] totalWidth) {
        if (rtl) {
            for (int i = 0; i < colCount / 2; i++) {
                float temp = totalWidth[i];
                int swapIndex = colCount - 1 - i;
                totalWidth[i] = totalWidth[swapIndex];
                totalWidth[swapIndex] = temp;
            }
        }
    }

    /**
     * 添加左表头区域
     */
    private void addLeftHeadCell(QingPdfPTable table, RowColRange rowColPage, List<RowColRange> listMergeRange, float[] totalWidth, int colCount, int row) throws DocumentException {
        // Left-header cells are added only when they repeat and this page's columns start past
        // them.
        if (!(tableAdapter.isLeftHeaderAll() && rowColPage.getFromCol() >= tableAdapter.getLeftHeadColCount())) {
            return;
        }
        // The table is widened here at the first row unless addTopHeadCell already did it; the two
        // conditions are complementary, so the widening happens exactly once.
        if (!tableAdapter.isTopHeaderAll() || rowColPage.getFromRow() < tableAdapter.getTopHeadRowCount()) {
            if (row == rowColPage.getFromRow()) {
                resetColumnCount(colCount, totalWidth, table);
            }
        }
        List<PdfPCell> leftHeadCellList = getLeftHeadCellList(rowColPage, listMergeRange, row);
        tableAddCell(table, leftHeadCellList);
    }

    /**
     * 获取左表头区域多个cell
     */
    private List<PdfPCell> getLeftHeadCellList(RowColRange rowColPage, List<RowColRange> listMergeRange, int row) {
        // Cells for left-header columns 0 up to the header count in the given row, flagged at the
        // range's first and last rows so setCellStyle can give them default top and bottom edges.
        List<PdfPCell> cellList = new ArrayList<>(tableAdapter.getLeftHeadColCount());
        for (int c = 0; c < tableAdapter.getLeftHeadColCount(); c++) {
            boolean isRowStart = (row == rowColPage.getFromRow());
            boolean isRowEnd = (row == rowColPage.getToRow());
            PdfPCell cell = createPdfPCell(row, c, listMergeRange, isRowStart, isRowEnd, false, false, rowColPage.getToCol());
            if (cell != null) {
                cellList.add(cell);
            }
        }
        return cellList;
    }

    /**
     * Normalizes the box so left is at most right and low is at most up, then anchors the legend
     * at the box's top, on its right side, or its left side in right-to-left mode.
     */
    private void addLegends(ArrayList<ColumnText> cts, PdfContentByte pdfContentByte, float leftX, float rightX, float lowY, float upY) throws DocumentException {
        if (tableAdapter.getLegendNumber() < 1) {
            return;
        }
        // 保证左小右大
        if (leftX > rightX) {
            float tmp = leftX;
            leftX = rightX;
            rightX = tmp;
        }
        // 保证底小顶大
        if (lowY > upY) {
            float tmp = lowY;
            lowY = upY;
            upY = tmp;
        }
        // isLegendInOneCol picks the vertical layout; both branches use the same anchor.
        if (exportJob.isLegendInOneCol()) {
            float startX = rtl ? leftX : rightX;
            float startY = upY;
            addVerticalLegends(cts, pdfContentByte, startX, startY);
        } else {
            float startX = rtl ? leftX : rightX;
            float startY = upY;
            addHorizontalLegends(cts, pdfContentByte, startX, startY);
        }
    }

    /**
     * Places a legend block of the adapter's vertical size one gap beside the anchor, as a
     * one-cell table whose LegendCellEvent draws the legend.
     */
    private void addVerticalLegends(ArrayList<ColumnText> cts, PdfContentByte pdfContentByte, float startX, float startY) throws DocumentException {
        float legendWidthPT = UnitUtil.pixelToPt(tableAdapter.getVerticalLegendWidth()) * this.scale;
        float legendHeightPT = UnitUtil.pixelToPt(tableAdapter.getVerticalLegendHeight()) * this.scale;
        // In right-to-left mode the block ends one gap to the left of the anchor; for example,
        // anchor 236, width 80 and gap 10 put its left edge at 146.
        if (rtl) {
            startX = startX - legendWidthPT - legendGapPT;
        } else {
            startX += legendGapPT;
        }
        PdfPCell cell = new PdfPCell();
        ExStyle style = tableAdapter.getLengendStyle();
        setCellStyle(cell, style, false, false, false, false);
        cell.setCellEvent(new LegendCellEvent(true));
        cell.setFixedHeight(legendHeightPT - 0.01f);
        PdfPTable table = createTableOfLengend(legendWidthPT);
        table.addCell(cell);
        ColumnText ct = new ColumnText(pdfContentByte);
        // The column hangs down from startY by the legend height.
        ct.setSimpleColumn(startX, startY, startX + legendWidthPT, startY - legendHeightPT);
        ct.addElement(table);
        cts.add(ct);
    }

    /**
     * Works like addVerticalLegends, but uses the horizontal legend size and a horizontal
     * LegendCellEvent.
     */
    private void addHorizontalLegends(ArrayList<ColumnText> cts, PdfContentByte pdfContentByte, float startX, float startY) throws DocumentException {
        float legendWidthPT = UnitUtil.pixelToPt(tableAdapter.getHorizontalLegendWidth()) * this.scale;
        float legendHeightPT = UnitUtil.pixelToPt(tableAdapter.getHorizontalLegendHeight()) * this.scale;
        if (rtl) {
            startX = startX - legendWidthPT - legendGapPT;
        } else {
            startX += legendGapPT;
        }
        PdfPCell cell = new PdfPCell();
        ExStyle style = tableAdapter.getLengendStyle();
        setCellStyle(cell, style, false, false, false, false);
        cell.setCellEvent(new LegendCellEvent(false));
        cell.setFixedHeight(legendHeightPT - 0.01f);
        PdfPTable table = createTableOfLengend(legendWidthPT);
        table.addCell(cell);
        ColumnText ct = new ColumnText(pdfContentByte);
        ct.setSimpleColumn(startX, startY, startX + legendWidthPT, startY - legendHeightPT);
        ct.addElement(table);
        cts.add(ct);
    }

    /**
     * Rebuilds the widths with the left-header columns first and the page's columns after them,
     * then resizes the table; for example, 2 header columns and 3 page columns give 5 widths.
     */
    private void resetColumnCount(int colCount, float[] totalWidth, QingPdfPTable table) throws DocumentException {
        int headCount = tableAdapter.getLeftHeadColCount();
        float[] allWidth = new float[colCount + headCount];
        for (int i = 0; i < headCount; i++) {
            allWidth[i] = getColWidth(i);
        }
        for (int i = headCount; i < allWidth.length; i++) {
            allWidth[i] = totalWidth[i - headCount];
        }
        table.resetColumnCount(allWidth.length);
        table.setTotalWidth(allWidth);
    }

    /**
     * Sets the index of the page being rendered.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Draws a no-wrap phrase that is too wide for its cell into a template the size of the cell,
     * so text past the edge is cut off.
     */
    class FitCellEvent implements PdfPCellEvent {
        private Phrase phrase;

        public FitCellEvent(Phrase phrase) {
            this.phrase = phrase;
        }

        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            PdfContentByte canvas = canvases[PdfPTable.TEXTCANVAS];
            // The template is half a point narrower than the cell, so the text stops short of the
            // right border.
            PdfTemplate template = canvas.createTemplate(position.getWidth() - 0.5f, position.getHeight());
            ColumnText ct = new ColumnText(template);
            Chunk ck = (Chunk) phrase.getChunks().get(0);
            // The column is as wide as the chunk plus padding plus 10pt, so the single line fits;
            // its top is half of cell height plus text height, plus 6pt times scale.
            float width = ck.getWidthPoint() + cell.getPaddingLeft() + 10;
            float height = (position.getHeight() + getTextHeight(ck.getContent())) / 2 + (6 * scale);
            ct.setSimpleColumn(cell.getPaddingLeft(), 0, width, height);
            ct.addElement(phrase);
            try {
                ct.go();
            } catch (DocumentException e) {
                LogUtil.error(e.getMessage(), e);
            }
            // The template is placed at the cell's lower-left corner and then released to the
            // writer.
            canvas.addTemplate(template, position.getLeft(), position.getBottom());
            try {
                canvas.getPdfWriter().releaseTemplate(template);
            } catch (IOException e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Draws a body cell's content through the adapter onto a Graphics2D template on the background
     * canvas.
     */
    class ChartCellEvent implements PdfPCellEvent {
        private int row;
        private int col;
        private ExStyle style;

        public ChartCellEvent(int row, int col, ExStyle style) {
            this.row = row;
            this.col = col;
            this.style = style;
        }

        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            PdfContentByte canvas = canvases[PdfPTable.BACKGROUNDCANVAS];
            // 缩放系数
            float scale = model.getScaleModel().getScale();
            PdfTemplate chartTemplate = canvas.createTemplate(position.getWidth(), position.getHeight());
            Graphics2D graphics2d = chartTemplate.createGraphics(position.getWidth(), position.getHeight(), TableViewExportJob.getFontMapper(), false, 0f);
            graphics2d.setFont(style.getExFont().toAwtFont());
            // scaleRate turns pixels at the current DPI into points and applies scale; for
            // example, 96 DPI and scale 1 give 0.75, so a 75pt-wide cell sets the style width to
            // 100.
            double scaleRate = 72.0f / UnitUtil.getCurrentDpi() * scale;
            graphics2d.scale(scaleRate, scaleRate);
            // The style gets the cell size back in pixels, so drawCell works in the units of the
            // scaled graphics.
            style.setWidth((int) (position.getWidth() / scaleRate));
            style.setHeight((int) (position.getHeight() / scaleRate));
            getTableAdapter().drawCell(row, col, style, graphics2d);
            graphics2d.dispose();
            try {
                canvas.getPdfWriter().releaseTemplate(chartTemplate);
            } catch (IOException e) {
                LogUtil.error(e.getMessage(), e);
            }
            canvas.addTemplate(chartTemplate, position.getLeft(), position.getBottom());
        }
    }

    /**
     * Draws the legend into the legend cell on the background canvas, in vertical or horizontal
     * layout.
     */
    class LegendCellEvent implements PdfPCellEvent {

        private boolean isVerticalAlign;


        public LegendCellEvent(boolean isVerticalAlign) {
            this.isVerticalAlign = isVerticalAlign;
        }

        public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
            PdfContentByte canvas = canvases[PdfPTable.BACKGROUNDCANVAS];
            // 缩放系数
            float scale = model.getScaleModel().getScale();
            PdfTemplate chartTemplate = canvas.createTemplate(position.getWidth(), position.getHeight());
            Graphics2D graphics2d = chartTemplate.createGraphics(position.getWidth(), position.getHeight(), TableViewExportJob.getFontMapper(), false, 0f);
            graphics2d.setFont(getAwtFont());
            double scaleRate = 72.0f / UnitUtil.getCurrentDpi() * scale;
            graphics2d.scale(scaleRate, scaleRate);
            // Rendering errors are logged, not thrown, and the graphics is disposed in either
            // case.
            try {
                drawLegendOnGraphics(graphics2d, 0, 0, isVerticalAlign);
            } catch (Exception e) {
                LogUtil.error(e.getMessage(), e);
            } finally {
                graphics2d.dispose();
            }
            try {
                canvas.getPdfWriter().releaseTemplate(chartTemplate);
            } catch (Exception e) {
                LogUtil.error(e.getMessage(), e);
            }
            canvas.addTemplate(chartTemplate, position.getLeft(), position.getBottom());
        }


        /**
         * Fills the adapter's legend render parameter with this graphics and origin, then renders
         * in the chosen direction.
         */
        private void drawLegendOnGraphics(Graphics2D mainGraphics, int startX, int startY, boolean isVerticalAlign) throws ExportJavaScriptException {
            CellRendererForLegend.LegendRenderParameter parameter = getTableAdapter().getLegendRenderParameter();
            parameter.setMainGraphics(mainGraphics);
            parameter.setStartX(startX);
            parameter.setStartY(startY);
            // 图例渲染器
            CellRendererForLegend render = new CellRendererForLegend();
            if (isVerticalAlign) {
                render.drawVerticalLegends(parameter);
            } else {
                render.drawHorizontalLegends(parameter);
            }
        }
    }
}
