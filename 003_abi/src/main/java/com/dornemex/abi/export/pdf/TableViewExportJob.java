/*
 * Sets up one PDF export of a table: the constructor turns page size and margins into the page
 * body rectangle in points and paginates the adapter into per-page regions. It also decides
 * whether the legend fits beside the last page or needs a page of its own. createPaper then builds
 * one page at a time from those results, with body, header, footer and an optional watermark, all
 * sharing one font. Callers can drop a page's regions with removePageScope once that page has been
 * written.
 */
package com.dornemex.abi.export.pdf;

import com.dornemex.abi.export.common.diagonal.DiagonalUtil;
import com.dornemex.abi.export.common.model.ExFont;
import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.export.common.model.RowColRange;
import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.export.pdf.comp.HeaderFooter;
import com.dornemex.abi.export.pdf.comp.PageBody;
import com.dornemex.abi.export.pdf.comp.Paper;
import com.dornemex.abi.export.pdf.comp.WaterMark;
import com.dornemex.abi.export.pdf.model.SetupModel;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.lowagie.text.Font;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一次表格PDF导出的作业：页面设置、导出适配对象和分页结果。
 * 按页码创建纸张（页眉、页体、页脚、水印），页面写出后释放该页的区域。
 */
public class TableViewExportJob {
    /** 页眉、页脚与页体之间的间距（pt） */
    private static final float HF_GAP = 5f;

    /**
     * Created on first use by getFontMapper and then shared by every job and cell event in the
     * process.
     */
    private static volatile ExFontMapper fontMapper;

    private final SetupModel model;
    private final IExportAdapter tableAdapter;
    private IFile exportFile;
    /** 页眉页脚系统变量的取值，在整个作业内共享 */
    private final Map<String, String> mapHFVar = new HashMap<String, String>();
    /**
     * Page index to the regions drawn on that page, filled once in the constructor with keys 0 to
     * tablePageCount - 1.
     */
    private final Map<Integer, List<RowColRange>> pageScopes = new HashMap<Integer, List<RowColRange>>();

    private final float paperWidth;
    private final float paperHeight;
    private final float bodyX;
    private final float bodyY;
    private final float bodyWidth;
    private final float bodyHeight;
    private final int tablePageCount;
    private final boolean legendInOneCol;
    /**
     * True when the legend cannot fit beside the last table page, which adds one extra page after
     * the table pages.
     */
    private final boolean legendInOnePage;

    public TableViewExportJob(SetupModel model, IExportAdapter tableAdapter) {
        this.model = model;
        this.tableAdapter = tableAdapter;
        this.paperWidth = UnitUtil.lomToPt(model.getPaperWidth());
        this.paperHeight = UnitUtil.lomToPt(model.getPaperHeight());
        float top = UnitUtil.lomToPt(model.getMarginTop());
        float bottom = UnitUtil.lomToPt(model.getMarginBottom());
        this.bodyX = UnitUtil.lomToPt(model.getMarginLeft());
        this.bodyY = bottom;
        // The body is whatever the paper leaves after the margins, never negative: a 600pt wide
        // paper with 50pt margins on both sides leaves 500pt.
        this.bodyWidth = Math.max(0f, paperWidth - bodyX - UnitUtil.lomToPt(model.getMarginRight()));
        this.bodyHeight = Math.max(0f, paperHeight - top - bottom);

        float scale = model.getScaleModel().getScale();
        List<List<RowColRange>> pages = TableViewExportPagination.paginate(tableAdapter, bodyWidth, bodyHeight,
                scale, model.isRowFirst(), model.isHFrugal());
        // The list position becomes the page index that createPaper looks up.
        for (int i = 0; i < pages.size(); i++) {
            pageScopes.put(i, pages.get(i));
        }
        this.tablePageCount = pages.size();

        boolean hasLegend = tableAdapter.getLegendNumber() > 0;
        float verticalLegendHeight = UnitUtil.pixelToPt(tableAdapter.getVerticalLegendHeight()) * scale;
        // The legend is laid out as one vertical column if its scaled height fits the body;
        // otherwise the horizontal layout's width is used below.
        this.legendInOneCol = verticalLegendHeight <= bodyHeight;
        if (hasLegend && tablePageCount > 0) {
            // Legends go beside the content of the last page; when they don't fit there, they
            // get a page of their own.
            float legendWidth = UnitUtil.pixelToPt(legendInOneCol ? tableAdapter.getVerticalLegendWidth()
                    : tableAdapter.getHorizontalLegendWidth()) * scale;
            float gap = UnitUtil.pixelToPt(tableAdapter.getLegendGap()) * scale;
            float contentWidth = contentWidth(pages.get(tablePageCount - 1), scale);
            // Example: the last page's content is 400pt wide, the gap 10pt and the legend 100pt;
            // 510 exceeds a 500pt body, so the legend gets its own page. With no legend, or no
            // table pages, this stays false.
            this.legendInOnePage = contentWidth + gap + legendWidth > bodyWidth;
        } else {
            this.legendInOnePage = false;
        }
    }

    /**
     * 最后一页内容的宽度：横向排列时为各区域之和（含5pt间距），否则为最宽的区域。
     */
    private float contentWidth(List<RowColRange> ranges, float scale) {
        float total = 0f;
        float max = 0f;
        for (RowColRange range : ranges) {
            float w = TableViewExportPagination.handleLeftHeadAll(tableAdapter, bodyWidth, range.getFromCol()) * scale;
            for (int c = range.getFromCol(); c <= range.getToCol(); c++) {
                w += UnitUtil.pixelToPt(Math.max(0, tableAdapter.getColWidth(c))) * scale;
            }
            // A gap of 5pt is put before every region except the first. Two regions 200pt and
            // 150pt wide give 355pt when placed side by side (hFrugal), otherwise the wider one,
            // 200pt.
            total += (total == 0f ? 0f : 5f) + w;
            max = Math.max(max, w);
        }
        return model.isHFrugal() ? total : max;
    }

    public static ExFontMapper getFontMapper() {
        // Double-checked locking: the volatile field makes the fast path safe, and the lock makes
        // sure only one mapper is ever created.
        if (fontMapper == null) {
            synchronized (TableViewExportJob.class) {
                if (fontMapper == null) {
                    fontMapper = new ExFontMapper();
                }
            }
        }
        return fontMapper;
    }

    public SetupModel getModel() {
        return model;
    }

    public IExportAdapter getTableAdapter() {
        return tableAdapter;
    }

    public IFile getExportFile() {
        return exportFile;
    }

    public void setExportFile(IFile exportFile) {
        this.exportFile = exportFile;
    }

    /**
     * Returns the live map, so values put in by one page are seen by every later page of the job.
     */
    public Map<String, String> getMapHFVar() {
        return mapHFVar;
    }

    /**
     * 页数，包括独占一页的图例；没有可导出的内容时为-1。
     */
    public int getPageCount() {
        // With no table pages the count is -1, even if a legend exists, so createPaper returns
        // null for every index.
        if (tablePageCount == 0) {
            return -1;
        }
        return legendInOnePage ? tablePageCount + 1 : tablePageCount;
    }

    public boolean isLegendInOneCol() {
        return legendInOneCol;
    }

    public boolean isLegendInOnePage() {
        return legendInOnePage;
    }

    /**
     * After removal, createPaper for that index passes null regions to PageBody, so pages should
     * not be created again once removed.
     */
    public void removePageScope(int index) {
        pageScopes.remove(index);
    }

    /**
     * 创建第index页的纸张；超出页数时返回null。图例独占的那一页没有表格区域。
     */
    public Paper createPaper(int index) {
        if (index < 0 || index >= getPageCount()) {
            return null;
        }
        Font font = createFont();
        Paper paper = new Paper(this);
        setBounds(paper, 0f, 0f, paperWidth, paperHeight, font);

        // The legend's own page, at index tablePageCount, has no map entry, so its body gets null
        // regions.
        PageBody body = new PageBody(this, pageScopes.get(index));
        setBounds(body, bodyX, bodyY, bodyWidth, bodyHeight, font);
        paper.setPage(body);

        HeaderFooter header = new HeaderFooter(index, true, this);
        // y grows upwards from the bottom margin, so the header sits 5pt above the body's top edge
        // and the footer 5pt below its bottom; both get zero height here.
        setBounds(header, bodyX, bodyY + bodyHeight + HF_GAP, bodyWidth, 0f, font);
        paper.setHeader(header);

        HeaderFooter footer = new HeaderFooter(index, false, this);
        setBounds(footer, bodyX, bodyY - HF_GAP, bodyWidth, 0f, font);
        paper.setFooter(footer);

        String waterMarkText = model.getWaterMark();
        if (waterMarkText != null && !waterMarkText.trim().isEmpty()) {
            WaterMark waterMark = new WaterMark(this);
            setBounds(waterMark, 0f, 0f, paperWidth, paperHeight, font);
            paper.setWaterMark(waterMark);
        }
        return paper;
    }

    private void setBounds(com.dornemex.abi.export.pdf.comp.BasicPainter painter, float x, float y,
            float width, float height, Font font) {
        painter.setX(x);
        painter.setY(y);
        painter.setWidth(width);
        painter.setHeight(height);
        painter.setFont(font);
    }

    /**
     * 导出字体：适配对象的字体，找不到时为缺省字体。
     */
    private Font createFont() {
        ExFont exFont = tableAdapter.getFont();
        if (exFont == null) {
            exFont = new ExFont();
        }
        java.awt.Font awtFont = exFont.toAwtFont();
        BaseFont baseFont = getFontMapper().awtToPdf(awtFont);
        // The adapter's size is converted from pixels and then scaled like the table, so at scale
        // 2 a font of size 9 gets twice its converted size.
        float size = UnitUtil.pixelToPt(exFont.getFontSize()) * model.getScaleModel().getScale();
        return new Font(baseFont, size);
    }

    /**
     * 斜线表头单元格的绘制事件：在单元格位置上按表格的缩放绘制十字表头。
     */
    public PdfPCellEvent getDiagonalCellEvent() {
        return new PdfPCellEvent() {
            @Override
            public void cellLayout(PdfPCell cell, Rectangle position, PdfContentByte[] canvases) {
                // The text canvas is drawn above the cell backgrounds, so the lines stay visible.
                PdfContentByte canvas = canvases[PdfPTable.TEXTCANVAS];
                float width = position.getWidth();
                float height = position.getHeight();
                PdfTemplate template = canvas.createTemplate(width, height);
                Graphics2D g = template.createGraphics(width, height, getFontMapper());
                try {
                    // Pixel sizes of the adapter to points, at the table's scale.
                    float scaling = UnitUtil.pixelToPt(1) * model.getScaleModel().getScale();
                    DiagonalUtil.draw(g, scaling, tableAdapter);
                } finally {
                    g.dispose();
                }
                // The template is as large as the cell and is placed at the cell's bottom-left
                // corner.
                canvas.addTemplate(template, position.getLeft(), position.getBottom());
            }
        };
    }
}
