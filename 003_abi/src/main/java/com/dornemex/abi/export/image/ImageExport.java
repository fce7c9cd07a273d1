/*
 * Renders the adapter's table, and optionally its legend, into one image file. exportToFile
 * rejects tables over 64,000,000 pixels, draws the legend into a temporary image, and widens or
 * heightens the final canvas to fit it. export then splits the table into bands of rows and tiles
 * of columns, each kept under ONE_IMAGE_SIZE pixels by paging. Each tile is drawn by drawOneImage
 * and drawChart into its own temporary file, and mergeImage stitches the tile grid and legend
 * through PngUtil. All sizes, styles, text and merges come from tvAdapter; in right-to-left mode
 * drawing is mirrored horizontally and the legend moves to the left.
 */
package com.dornemex.abi.export.image;

import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.export.chart.renderer.longer.CellRendererForLegend;
import com.dornemex.abi.export.common.diagonal.DiagonalUtil;
import com.dornemex.abi.export.common.exception.ExportIOException;
import com.dornemex.abi.export.common.exception.ExportJavaScriptException;
import com.dornemex.abi.export.common.model.ExBorder;
import com.dornemex.abi.export.common.model.ExFont;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.export.common.model.LegendAlign;
import com.dornemex.abi.export.common.model.RowColRange;
import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.export.image.model.PageInfo;
import com.dornemex.abi.export.image.util.PngUtil;
import com.dornemex.abi.export.pdf.model.DimensionFloat;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.filesystem.manager.localimpl.LocalTempFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * chart导出图片
 * 将表格分页绘制为多张小图片，再与图例合并为一张图片
 */
public class ImageExport extends AbstractImageExport {
    /** 创建单个图片允许的最大像素数 */
    private static final int ONE_IMAGE_SIZE = 1024 * 1024 * 4;
    /** png图片的压缩等级 */
    private static final int COMPRESSION = 9;
    /** 未确定的行、列索引的初始值 */
    private static final int INDEX_INIT_VALUE = -2;
    /**
     * Source of every row height, column width, style, text, merge range and legend setting used
     * here. Every drawing and paging step reads it, so it must not change while an export is
     * running.
     */
    private IExportAdapter tvAdapter;
    
    /**
     * Read once in the constructor. paging puts all top head rows into the first band of tiles.
     */
    private int topHeadRowCount;
    /**
     * Read once in the constructor. paging puts all left head columns into the first tile of that
     * band.
     */
    private int leftHeadColCount;
    
    /** 是否伴随导出图例 */
    private boolean exportWithLegend = true;
    /**
     * Reads the head counts straight away, so the adapter must already know its layout when the
     * exporter is built. imageType is stored in the inherited field.
     */
    public ImageExport(IExportAdapter tvAdapter, String imageType) {
        this.tvAdapter = tvAdapter;
        this.imageType = imageType;
        this.topHeadRowCount = tvAdapter.getTopHeadRowCount();
        this.leftHeadColCount = tvAdapter.getLeftHeadColCount();
    }
    
    /**
     * Computes the full canvas size, prepares the optional legend image, and passes everything to
     * export. I/O failures are wrapped as ExportIOException.
     */
    @Override
    public void exportToFile(IFile fileName) throws UserStoppedException, ExportException {
        //图片整体大小,即总宽度和总高度
        //单位为整数，px
        int allColWidth = tvAdapter.getAllColWidth();
        int allRowHeight = tvAdapter.getAllRowHeight();
        //图片大小检测
        int maxSize = 64000000;
        // The product is taken as a long so that large tables cannot wrap around int. For example,
        // 8000 × 9000 = 72,000,000 exceeds the 64,000,000 limit and is rejected before any image
        // is allocated.
        if ((long) allColWidth * allRowHeight > maxSize) {
            throw new ExportException("The image is too large and failed to export.", 103);
        }
        //图片类型
        int iImageType = getBufferedImageType();
        int imageWidth = allColWidth;
        int imageHeight = allRowHeight;
        //图例图片的存储路径
        LocalTempFile legendImageSavedFileName = null;
        try {
            // Only the two vertical side placements are chosen here: left for right-to-left
            // tables, right otherwise.
            LegendAlign legendAlign = tvAdapter.isRTL() ? LegendAlign.LEFT_VERTICAL : LegendAlign.RIGHT_VERTICAL;
            //绘制图例并计算加上图例后的宽高
            if (tvAdapter.getLegendNumber() > 0 && exportWithLegend) {
                // Created only when a legend is actually exported. Otherwise it stays null, and
                // mergeImage reads null as "no legend".
                legendImageSavedFileName = new LocalTempFile(TempFileType.EXPORT);
                // drawLegend writes the legend image and returns the canvas size after adding the
                // legend and its gap. The float sizes are truncated to int.
                DimensionFloat dimension = drawLegend(imageWidth, imageHeight, legendAlign, legendImageSavedFileName,
                        iImageType);
                imageWidth = (int) dimension.getWidth();
                imageHeight = (int) dimension.getHeight();
            }
            //图片宽高均加1，边框线在右边和底部会多占一个像素
            imageWidth = imageWidth + 1;
            imageHeight = imageHeight + 1;
            // The full row and column counts are passed, so the whole table is paged from row 0
            // and column 0.
            export(fileName, legendImageSavedFileName, iImageType, legendAlign, imageWidth, imageHeight,
                    tvAdapter.getRowCount(), tvAdapter.getColCount());
        } catch (IOException e) {
            throw new ExportIOException(e);
        }
    }
    
    /**
     * 将表格分页绘制为多张图片，再将所有图片合并为一张图片。
     * 步骤：
     * 1、分页取得每一张图片的起止行列并绘制
     * 2、合并所有图片获取最终图片
     * @param exportFile 导出路径
     * @param legendImageSavedPath
     * @param iImageType
     * @param legendAlign
     * @param imageWidth
     * @param imageHeight
     * @param exportRowCount
     * @param exportColCount
     * @throws UserStoppedException
     * @throws ExportException 
     */
    private void export(IFile exportFile, LocalTempFile legendImageSavedPath, int iImageType,
            LegendAlign legendAlign, int imageWidth, int imageHeight, int exportRowCount, int exportColCount) throws UserStoppedException, ExportException {
        // Start time, used only for the debug log at the end.
        long start = System.currentTimeMillis();
        // 有效性校验
        if (exportRowCount == 0 || exportColCount == 0) {
            // An empty table returns before any tile is created, and nothing is written to
            // exportFile.
            return;
        }
        //组织合并图片所需要的路径
        List<List<LocalTempFile>> imagePaths = new ArrayList<List<LocalTempFile>>();
        // Kept outside the loops so that, after a band's last tile, its toRow gives the first row
        // of the next band.
        PageInfo pageInfo = null;
        // toRow set to INDEX_INIT_VALUE tells paging to choose the band's end row. Once the first
        // tile of a band has fixed it, every later tile in that band reuses it, so all tiles in a
        // band have the same height.
        int fromRow = 0, fromCol = 0, toRow = INDEX_INIT_VALUE;
        // 第一层循环控制行
        while (fromRow < exportRowCount) {
            // One outer pass is one horizontal band. Its tile files are collected left to right,
            // which is the order the merge expects.
            List<LocalTempFile> oneRowImagePaths = new ArrayList<LocalTempFile>();
            imagePaths.add(oneRowImagePaths);
            // Later bands are drawn starting one pixel above the image. Their top border coincides
            // with the previous band's bottom line, so it falls outside and is not drawn twice.
            int yMove = fromRow == 0 ? 0 : -1;
            // 第二层循环列
            while (fromCol < exportColCount) {
                // Returns the tile's row and column range and its pixel size, limited so that
                // width × height stays within ONE_IMAGE_SIZE.
                pageInfo = paging(exportRowCount, exportColCount, fromRow, fromCol, ONE_IMAGE_SIZE, toRow);
                int xMove;
                if (fromRow == 0) {
                    // Only the first band gets an extra pixel row, which holds the outer top
                    // border at y = 0.
                    pageInfo.setHeight(pageInfo.getHeight() + 1);
                }
                if (fromCol == 0) {
                    // Likewise, only the first tile in a band gets an extra column for the left
                    // border. Later tiles shift one pixel left, hiding the left line they share
                    // with the previous tile.
                    pageInfo.setWidth(pageInfo.getWidth() + 1);
                    xMove = 0;
                } else {
                    xMove = -1;
                }
                // Each tile is written to its own temporary file, so only one tile bitmap is in
                // memory at a time.
                final LocalTempFile file = new LocalTempFile(TempFileType.EXPORT);
                drawOneImage(xMove, yMove, pageInfo, iImageType, file);
                oneRowImagePaths.add(file);
                // The next tile starts after this tile's last column. The end row is kept so that
                // the rest of the band uses the same rows.
                fromCol = pageInfo.getToCol() + 1;
                toRow = pageInfo.getToRow();
            }
            if (pageInfo == null) {
                break;
            }
            // The next band begins after the rows this band covered, and its end row and column
            // start are reset.
            fromRow = pageInfo.getToRow() + 1;
            toRow = INDEX_INIT_VALUE;
            fromCol = 0;
        }
        
        // Turns the nested lists into a list of arrays, one array per band in row order, for
        // mergeImage.
        List<LocalTempFile[]> imagePathList = new ArrayList<LocalTempFile[]>(imagePaths.size());
        for (List<LocalTempFile> oneRow : imagePaths) {
            LocalTempFile[] fileArray = new LocalTempFile[oneRow.size()];
            for (int i = 0; i < oneRow.size(); i++) {
                fileArray[i] = oneRow.get(i);
            }
            imagePathList.add(fileArray);
        }
        
        try {
            // Merging happens only after every tile file has been written.
            mergeImage(imagePathList, legendImageSavedPath, exportFile, imageWidth, imageHeight, legendAlign);
        } catch (IOException e) {
            throw new ExportIOException(e);
        }
        if (LogUtil.isDebugEnabled()) {
            LogUtil.debug("export " + iImageType + " end, usedTime:" + (System.currentTimeMillis() - start));
        }
    }
   
    private void drawOneImage(int startX, int startY, PageInfo pageInfo, int iImageType, LocalTempFile imageSavedPath)
            throws UserStoppedException, ExportException {
        int imageWidth = pageInfo.getWidth();
        int imageHeight = pageInfo.getHeight();
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, iImageType);
        Graphics2D mainGraphics = (Graphics2D) image.getGraphics();
        mainGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        mainGraphics.setBackground(backgroundColor);
        mainGraphics.setColor(backgroundColor);
        // With a start of -1 the rectangle begins off-image and grows by one pixel, so it still
        // covers the whole tile. For example, a 100 px wide tile gives fillRect(-1, …, 101, …),
        // which fills x = 0 to 99.
        mainGraphics.fillRect(startX, startY, (startX < 0 ? imageWidth - startX : imageWidth),
                (startY < 0 ? imageHeight - startY : imageHeight));
        // The tile width is passed so that drawChart can mirror x across this tile in
        // right-to-left mode.
        drawChart(mainGraphics, startX, startY, pageInfo, imageWidth);
        // The tile is saved to its file before the graphics context is released.
        writeImg(image, imageSavedPath);
        mainGraphics.dispose();
    }
    
    /**
     * Streams the merged image into the export file from inside a write callback.
     * backgroundColorRgba and rightmostImageIS are null when there is no side legend.
     */
    private void exportMergeImage(IFile exportFile, final List<InputStream[]> imageISs, final int[] backgroundColorRgba,
            final int totalWidth, final int totalHeight, final int compression, final InputStream rightmostImageIS)
            throws IOException {
        
        exportFile.write(new IWriteCall() {
            @Override
            public void call(OutputStream outputStream) throws IOException {
                // Right-to-left tables use PngUtil.mergeLeft, so the extra legend stream is placed
                // according to that layout; other tables use PngUtil.merge.
                if (tvAdapter.isRTL()) {
                    PngUtil.mergeLeft(outputStream, imageISs, backgroundColorRgba, totalWidth, totalHeight, 9,
                                    rightmostImageIS);
                } else {
                    PngUtil.merge(outputStream, imageISs, backgroundColorRgba, totalWidth, totalHeight, 9,
                                    rightmostImageIS);
                }
            }
        }, true);
    }
    
    /**
     * 合并分页图片和图例图片并写入导出文件
     * @param imageFiles
     * @param legendImage
     * @param exportFile
     * @param width
     * @param mergedImageHeight
     * @param legendAlign
     * @throws IOException
     */
    private void mergeImage(List<LocalTempFile[]> imageFiles, LocalTempFile legendImage, IFile exportFile, int width,
            int mergedImageHeight, LegendAlign legendAlign) throws IOException {
        // Both start as null so that the finally block closes only the streams that were actually
        // opened.
        List<InputStream[]> imageISs = null;
        InputStream legendImageIS = null;
        try {
            // A single tile with no legend is copied byte for byte to the export file, skipping
            // PngUtil. The return still runs both finally blocks, and the helper ignores the null
            // list.
            if (imageFiles.size() == 1 && imageFiles.get(0).length == 1 && legendImage == null) {
                InputStream inputStream = null;
                try {
                    inputStream = imageFiles.get(0)[0].getInputStream();
                    exportFile.write(new CopyWriteCall(inputStream, false), true);
                    return;
                } finally {
                    CloseUtil.close(inputStream);
                }
            }
            if (legendImage != null) {
                // The RGBA values of the export background are passed to PngUtil only when a
                // legend is present.
                int[] backgroundColorRgba = {backgroundColor.getRed(), backgroundColor.getGreen(),
                        backgroundColor.getBlue(), backgroundColor.getAlpha()};
                // Side legends are passed as a separate stream beside the tile grid.
                if (LegendAlign.RIGHT_HORIZONTAL == legendAlign || LegendAlign.RIGHT_VERTICAL == legendAlign
                        || LegendAlign.LEFT_VERTICAL == legendAlign) {
                    imageISs = getInputStreamFormExportFile(imageFiles);
                    legendImageIS = legendImage.getInputStream();
                    exportMergeImage(exportFile, imageISs, backgroundColorRgba, width, mergedImageHeight, COMPRESSION,
                            legendImageIS);
                } else if (LegendAlign.BOTTOM_HORIZONTAL == legendAlign
                        || LegendAlign.BOTTOM_VERTICAL == legendAlign) {
                    // A bottom legend is appended as one more band with a single image, so the
                    // caller's list gains an entry.
                    imageFiles.add(new LocalTempFile[] {legendImage});
                    imageISs = getInputStreamFormExportFile(imageFiles);
                    exportMergeImage(exportFile, imageISs, backgroundColorRgba, width, mergedImageHeight, COMPRESSION,
                            null);
                } else {
                    // Any other alignment fails before anything is written.
                    throw new RuntimeException("Unsupported legendAlign: " + legendAlign);
                }
            } else {
                // Without a legend, the tile grid is merged alone and no background color is
                // given.
                imageISs = getInputStreamFormExportFile(imageFiles);
                exportMergeImage(exportFile, imageISs, null, width, mergedImageHeight, COMPRESSION, null);
            }
        } finally {
            // Runs on success and on failure, so every tile stream and the legend stream are
            // closed.
            closeInputStreamForExportFile(imageISs);
            CloseUtil.close(legendImageIS);
        }
    }
    
    
    /**
     * Closes every stream in the grid. A null or empty list does nothing.
     */
    private void closeInputStreamForExportFile(List<InputStream[]> iss) {
        if (iss == null || iss.size() == 0) {
            return;
        }
        for (InputStream[] issArray : iss) {
            for (InputStream stream : issArray) {
                CloseUtil.close(stream);
            }
        }
    }
    
    /**
     * Opens one input stream per temporary file and keeps the band and tile shape of the input. An
     * empty or null input gives an immutable empty list.
     */
    private List<InputStream[]> getInputStreamFormExportFile(List<LocalTempFile[]> files) throws FileNotFoundException {
        if (files == null || files.size() == 0) {
            return Collections.emptyList();
        }
        List<InputStream[]> result = new ArrayList<>();
        try {
            for (LocalTempFile[] fileArray : files) {
                int index = 0;
                InputStream[] iss = new InputStream[fileArray.length];
                result.add(iss);
                for (LocalTempFile exportFile : fileArray) {
                    iss[index] = exportFile.getInputStream();
                    index++;
                }
            }
            return result;
        } catch (FileNotFoundException e) {
            closeInputStreamForExportFile(result);
            result.clear();
            throw e;
        }
    }
    
    /**
     * <pre>
     * 根据条件对给定的大表格 起止行、列进行分页
     * </pre>
     * 
     * @param rowCount 总行数
     * @param colCount 总列数
     * @param row 分页的开始行索引(正常为0)
     * @param col 分页的开始列索引(正常为0)
     * @param oneImageSize 允许创建单个图片的最大像素数
     * @param toRow 分页的结束行索引(未确定时为-2)
     */
    private PageInfo paging(int rowCount, int colCount, int row, int col, int oneImageSize, int toRow) {
        // Pixel budget for one tile. The width allowed is the budget divided by the tile's height,
        // and the rows allowed follow from the width that was used.
        final int limit = oneImageSize;
        PageInfo page = new PageInfo();
        page.setFromRow(row);
        page.setFromCol(col);
        int fromRow = row;
        int fromCol = col;
        int toCol = INDEX_INIT_VALUE, imageWidth = 0, imageHeight = 0;
        int height;
        
        // The first tile always holds every top head row and left head column. Their total height
        // and width are counted first, and paging then continues after them.
        if (fromRow == 0 && fromCol == 0) { // 为首行首列的场合，计算 topHead、leftHead
                                            // 整体高度时
            for (int r = fromRow; r < topHeadRowCount; r++) {
                int rowHeight = tvAdapter.getRowHeight(r);
                imageHeight += rowHeight;
            }
            toRow = INDEX_INIT_VALUE;
            fromRow = topHeadRowCount;
            // Forces a height of at least 1 so that the division below never uses zero. This adds
            // one pixel to the tile's height.
            if (imageHeight == 0) {
                // 表头高度为0时，避免除数为0
                imageHeight = 1;
            }
            height = imageHeight;
            for (int c = 0; c < leftHeadColCount; c++) {
                int width = tvAdapter.getColWidth(c);
                imageWidth += width;
            }
            // The head columns already count toward this tile, so toCol starts at the last head
            // column.
            toCol = leftHeadColCount - 1;
            fromCol = leftHeadColCount;
        } else if (toRow != INDEX_INIT_VALUE) { // 同一行带的后续列分页时，沿用已确定的结束行
            height = 0;
            for (int r = fromRow; r <= toRow; r++) {
                height += tvAdapter.getRowHeight(r);
            }
        } else {
            // The first tile of a later band has no rows fixed yet, so only its first row's height
            // sets the column budget.
            height = tvAdapter.getRowHeight(fromRow);
        }
        
        // Worked example with no heads, 50 columns of 100 px and 20 px rows. The height is 1, so
        // the width budget is 4,194,304 and all 50 columns fit (width 5000, toCol = 49).
        int oneImageWidth = limit / height;
        for (int c = fromCol; c < colCount; c++) {
            final int width = tvAdapter.getColWidth(c);
            imageWidth += width;
            // The scan stops at the first column that would push the width past the budget. That
            // column is left for the next tile.
            if (imageWidth > oneImageWidth) {
                imageWidth -= width;
                break;
            }
            toCol = c;
        }
        if (toRow == INDEX_INIT_VALUE) {
            // Guards the division. Continuing the example: 4,194,304 / 5000 = 838. Starting from
            // the height of 1, 41 rows give 821 and a 42nd would give 841, so toRow ends at 40.
            if (imageWidth > 0) {
                int oneImageHeight = limit / imageWidth;
                // If not even the first row fits, toRow stays at fromRow - 1.
                toRow = fromRow - 1;
                for (int r = fromRow; r < rowCount; r++) {
                    height = tvAdapter.getRowHeight(r);
                    imageHeight += height;
                    if (imageHeight > oneImageHeight) {
                        imageHeight -= height;
                        break;
                    }
                    toRow = r;
                }
            }
        } else {
            // The band height computed above is reused, so every tile in the band is equally tall.
            imageHeight = height;
        }
        page.setToRow(toRow);
        page.setToCol(toCol);
        page.setWidth(imageWidth);
        page.setHeight(imageHeight);
        
        return page;
    }
    
    /**
     * Draws one tile's cells in row and column order. Each cell gets its background, font, content
     * through the adapter, and borders. Offsets move cells whose merge began before this tile.
     */
    private void drawChart(Graphics2D mainGraphics, int startX, int startY, PageInfo rowColRange, int imageWidth)
            throws UserStoppedException {
        boolean rtl = tvAdapter.isRTL();
        if (rtl) {
            // Mirrors x across the tile so that a point at x lands at imageWidth - 1 - x. Column
            // order is reversed for right-to-left tables.
            mainGraphics.translate(imageWidth - 1, 0);
            mainGraphics.scale(-1, 1);
        }
        
        int xMove = startX, yMove = startY;
        
        int fromRow = rowColRange.getFromRow();
        int toRow = rowColRange.getToRow();
        int fromCol = rowColRange.getFromCol();
        int toCol = rowColRange.getToCol();
        List<String> diagonalTitles = null;
        if (fromRow == 0 && fromCol == 0) {
            // Diagonal titles are looked up only for the tile that holds cell (0,0).
            diagonalTitles = tvAdapter.getDiagonalTitles();
        }
        // Rows and columns advance by their full size even when a cell is skipped, because the
        // width and height are read before the style check.
        for (int r = fromRow, height, width; r <= toRow; yMove = yMove + height, r++) {
            height = tvAdapter.getRowHeight(r);
            xMove = startX;
            for (int c = fromCol; c <= toCol; xMove = xMove + width, c++) {
                width = tvAdapter.getColWidth(c);
                ExStyle mergeCellStyle = getMergeCellStyle(r, c, fromRow, fromCol);
                // 如果合并单元格的样式为 null，视为跳过渲染
                if (mergeCellStyle != null) {
                    drawBackground(mainGraphics, xMove, yMove, mergeCellStyle);
                    ExFont exFont = mergeCellStyle.getExFont();
                    // Converts points to pixels at the current DPI. For example, 12 pt at 96 dpi
                    // gives a 16 px font.
                    float fontSize = (float) exFont.getFontSize() * UnitUtil.getCurrentDpi() / 72;
                    mainGraphics.setFont(ExFont.getDefaultAwtFont().deriveFont(exFont.getFontStyle(), fontSize));
                    // When diagonal titles exist, cell (0,0) gets the diagonal header and its
                    // border instead of normal cell content.
                    if (r == 0 && c == 0){
                        if (diagonalTitles != null && !diagonalTitles.isEmpty()) {
                            Graphics2D cellGraphics = createCellGraphics2D(mainGraphics, xMove, yMove, mergeCellStyle, rtl);
                            cellGraphics.setColor(mergeCellStyle.getForegroundColor());
                            createCrossHeader(cellGraphics);
                            cellGraphics.dispose();
                            drawBorder(mainGraphics, xMove, yMove, mergeCellStyle);
                            continue;
                        }
                    }
                    String text = tvAdapter.textAt(r, c);
                    if (text != null && !text.isEmpty()) {
                        int xBorderReal = xMove;
                        int xOffset = 0;
                        int yOffset = 0;
                        // The style's offsets apply only on the tile's first column or row. There
                        // they move the border back to where the merge really begins.
                        if (c == fromCol) {
                            xOffset = mergeCellStyle.getxOffset();
                            xBorderReal = xBorderReal + xOffset;
                        }
                        int yBorderReal = yMove;
                        if (r == fromRow) {
                            yOffset = mergeCellStyle.getyOffset();
                            yBorderReal = yBorderReal + yOffset;
                        }
                        // The cell graphics is clipped to the merged area, so the adapter draws in
                        // cell-local coordinates.
                        Graphics2D cellGraphics = createCellGraphics2D(mainGraphics, xMove, yMove, mergeCellStyle, rtl);
                        tvAdapter.drawCell(r, c, mergeCellStyle, cellGraphics);
                        cellGraphics.dispose();
                        drawBorder(mainGraphics, xBorderReal, yBorderReal, mergeCellStyle);
                    } else {
                        Graphics2D cellGraphics = createCellGraphics2D(mainGraphics, xMove, yMove, mergeCellStyle, rtl);
                        tvAdapter.drawCell(r, c, mergeCellStyle, cellGraphics);
                        cellGraphics.dispose();
                        // Empty cells are still passed to the adapter, and their border uses the
                        // same offsets as the text branch.
                        drawBorder(mainGraphics, c == fromCol ? xMove + mergeCellStyle.getxOffset() : xMove,
                                r == fromRow ? yMove + mergeCellStyle.getyOffset() : yMove, mergeCellStyle);
                    }
                }
            }
        }
        
    }

    /**
     * Creates a child graphics starting one pixel inside the cell's top-left border line, sized to
     * the merged width and height. In right-to-left mode it is flipped again, so content inside
     * the cell is not shown mirrored.
     */
    private static Graphics2D createCellGraphics2D(Graphics2D mainGraphics, int xMove, int yMove,
                    ExStyle mergeCellStyle, boolean rtl) {
        Graphics2D cellGraphics = (Graphics2D) mainGraphics.create(xMove + 1, yMove + 1,
                mergeCellStyle.getWidth(), mergeCellStyle.getHeight());
        if (rtl) {
            cellGraphics.translate(mergeCellStyle.getWidth(), 0);
            cellGraphics.scale(-1, 1);
        }
        return cellGraphics;
    }

    /**
     * Adds the legend, its gap and one border pixel to one side of the canvas, and takes the
     * larger size on the other side. For example, a 800×300 chart with a 10 px gap and a 120×400
     * vertical legend on the right becomes 931×401. The legend is then drawn into its own image.
     */
    private DimensionFloat drawLegend(int chartWidth, int chartHeight, LegendAlign legendAlign,
            LocalTempFile legendImageSavedPath, int iImageType) throws  UserStoppedException, IOException, ExportException {
        int legendWidth;
        int legendHeight;
        int legendGap = tvAdapter.getLegendGap();
        switch (legendAlign) {
        case RIGHT_VERTICAL:
            legendWidth = legendGap + tvAdapter.getVerticalLegendWidth() + 1;
            chartWidth += legendWidth;
            legendHeight = tvAdapter.getVerticalLegendHeight() + 1;
            chartHeight = Math.max(chartHeight, legendHeight);
            // The gap sits on the legend image's left edge, next to the chart.
            drawLegendOnImage(legendGap, 0, legendWidth, legendHeight, iImageType, legendImageSavedPath, true);
            break;
        case LEFT_VERTICAL:
            legendWidth = legendGap + tvAdapter.getVerticalLegendWidth() + 1;
            chartWidth += legendWidth;
            legendHeight = tvAdapter.getVerticalLegendHeight() + 1;
            chartHeight = Math.max(chartHeight, legendHeight);
            // Drawing starts at x = 0, so the gap ends up on the image's right edge, next to the
            // chart placed to its right.
            drawLegendOnImage(0, 0, legendWidth, legendHeight, iImageType, legendImageSavedPath, true);
            break;
        case BOTTOM_VERTICAL:
            legendWidth = tvAdapter.getVerticalLegendWidth() + 1;
            chartWidth = Math.max(chartWidth, legendWidth);
            legendHeight = legendGap + tvAdapter.getVerticalLegendHeight() + 1;
            chartHeight = chartHeight + legendHeight;
            // For bottom placements the gap is a strip at the top of the legend image.
            drawLegendOnImage(0, legendGap, legendWidth, legendHeight, iImageType, legendImageSavedPath, true);
            break;
        case RIGHT_HORIZONTAL:
            legendWidth = legendGap + tvAdapter.getHorizontalLegendWidth() + 1;
            chartWidth += legendWidth;
            legendHeight = tvAdapter.getHorizontalLegendHeight() + 1;
            chartHeight = Math.max(chartHeight, legendHeight);
            drawLegendOnImage(legendGap, 0, legendWidth, legendHeight, iImageType, legendImageSavedPath, false);
            break;
        case BOTTOM_HORIZONTAL:
            legendWidth = tvAdapter.getHorizontalLegendWidth() + 1;
            chartWidth = Math.max(chartWidth, legendWidth);
            legendHeight = legendGap + tvAdapter.getHorizontalLegendHeight() + 1;
            chartHeight = chartHeight + legendHeight;
            drawLegendOnImage(0, legendGap, legendWidth, legendHeight, iImageType, legendImageSavedPath, false);
            break;
        default:
            throw new RuntimeException("Unsupported legendAlign: " + legendAlign);
        }
        return new DimensionFloat(chartWidth, chartHeight);
    }
    
    /**
     * Renders the legend into its own image filled with the export background, using the adapter's
     * font scaled to the current DPI. The image is saved before the graphics context is released.
     */
    private void drawLegendOnImage(int startX, int startY, int imageWidth, int imageHeight, int iImageType,
            LocalTempFile imageSavedPath, boolean isVerticalAlign) throws UserStoppedException, IOException, ExportException {
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, iImageType);
        Graphics2D mainGraphics = (Graphics2D) image.getGraphics();
        mainGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        mainGraphics.setBackground(backgroundColor);
        mainGraphics.setColor(backgroundColor);
        mainGraphics.fillRect(0, 0, imageWidth, (startY < 0 ? imageHeight - startY : imageHeight));
        ExFont exFont = tvAdapter.getFont();
        float fontSize = (float) exFont.getFontSize() * UnitUtil.getCurrentDpi() / 72;
        mainGraphics.setFont(ExFont.getDefaultAwtFont().deriveFont(fontSize));
        drawLegendOnGraphics(mainGraphics, startX, startY, isVerticalAlign);
        writeImg(image, imageSavedPath);
        mainGraphics.dispose();
    }
    
    private void drawLegendOnGraphics(Graphics2D mainGraphics, int startX, int startY,
            boolean isVerticalAlign) throws ExportJavaScriptException {
        // The adapter's parameter object is given the target graphics and start point before
        // rendering. The orientation flag chooses vertical or horizontal layout.
        CellRendererForLegend.LegendRenderParameter parameter = tvAdapter.getLegendRenderParameter();
        parameter.setMainGraphics(mainGraphics);
        parameter.setStartX(startX);
        parameter.setStartY(startY);
        CellRendererForLegend render = new CellRendererForLegend();
        if (isVerticalAlign) {
            render.drawVerticalLegends(parameter);
        } else {
            render.drawHorizontalLegends(parameter);
        }
    }
    
    /**
     * Fills the merged area one pixel inside the cell origin, leaving the border line free. A null
     * background leaves the tile's fill color showing.
     */
    private void drawBackground(Graphics2D g2, int x, int y, ExStyle style) {
        if (style.getBackgroundColor() != null) {
            Color backgroundColor = style.getBackgroundColor();
            g2.setBackground(backgroundColor);
            g2.setColor(backgroundColor);
            g2.fillRect(x + 1, y + 1, style.getWidth(), style.getHeight());
        }
    }
    
    /**
     * Top and bottom lines start one pixel right of the left edge. Right and bottom lines sit at x
     * + width and y + height, the next cell's left and top edge, so neighbours share one line.
     * Each line uses its own color and stroke width.
     */
    private void drawBorder(Graphics2D g2, int leftX, int upY, ExStyle style) {
        int width = style.getWidth();
        int height = style.getHeight();
        int rightX = leftX + width;
        int lowY = upY + height;
        
        ExBorder border = style.getBorderTop();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(leftX + 1, upY, rightX, upY);
        }
        
        border = style.getBorderBottom();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(leftX + 1, lowY, rightX, lowY);
        }
        
        border = style.getBorderRight();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(rightX, upY, rightX, lowY);
        }
        
        border = style.getBorderLeft();
        if (border != null) {
            g2.setColor(border.getBorderColor());
            g2.setStroke(new BasicStroke(border.getBorderWidth()));
            g2.drawLine(leftX, upY, leftX, lowY);
        }
        
        // Puts back the foreground color for whatever is drawn next. The stroke is left as the
        // last border set it.
        g2.setColor(style.getForegroundColor());
    }
    
    /**
     * 获取合并单元格的样式。此方法只提供了一些基础信息，没有文本等其他信息
     */
    private ExStyle getMergeCellStyle(int row, int col, int pageFromRow, int pageFromCol) {
        RowColRange mergeRange = getCellMergeRange(row, col);
        
        if (mergeRange == null) {
            // Cells outside any merge take the adapter's style directly.
            ExStyle style = tvAdapter.styleAt(row, col);
            // On the tile's first row or column, a missing top or left border is added in the
            // cell's background color.
            if (row == pageFromRow) {
                setBorderTopByBgCorlor(style);
            }
            if (col == pageFromCol) {
                setBorderLeftByBgCorlor(style);
            }
            return style;
        }
        
        // 非合并单元格的起始点，则跳过渲染
        if (!((row == mergeRange.getFromRow() && col == mergeRange.getFromCol())
                || (row > 0 && row == pageFromRow)
                || (col > 0 && col == pageFromCol))) {
            return null;
        }
        
        ExStyle cellStyle = tvAdapter.styleAt(row, col);
        // 计算宽度
        int width = 0;
        int end = mergeRange.getToCol();
        for (int c = mergeRange.getFromCol(); c <= end; c++) {
            width += tvAdapter.getColWidth(c);
        }
        // 计算高度
        int startRow = mergeRange.getFromRow();
        end = mergeRange.getToRow();
        int height = 0;
        for (int r = startRow; r <= end; r++) {
            height += tvAdapter.getRowHeight(r);
        }
        cellStyle.setWidth(width);
        cellStyle.setHeight(height);
        
        // 设置合并后的右边框和下边框样式
        if (mergeRange.getToCol() - mergeRange.getFromCol() > 0) {
            ExStyle endRowCellStyle = tvAdapter.styleAt(row, mergeRange.getToCol());
            cellStyle.setBorderRight(endRowCellStyle.getBorderRight());
        }
        if (mergeRange.getToRow() - mergeRange.getFromRow() > 0) {
            ExStyle endColCellStyle = tvAdapter.styleAt(mergeRange.getToRow(), col);
            cellStyle.setBorderBottom(endColCellStyle.getBorderBottom());
        }
        if (row == pageFromRow && row != mergeRange.getFromRow()) {
            // The offset sums the heights of the skipped rows. A merge starting 2 rows
            // above the page, with 20 px rows, gives yOffset -40, so its border is drawn 40 px
            // higher.
            int yOffset = 0;
            for (int r = mergeRange.getFromRow(); r < row; r++) {
                yOffset += tvAdapter.getRowHeight(r);
            }
            cellStyle.setyOffset(-yOffset);
            setBorderTopByBgCorlor(cellStyle);
        }
        // For example, a merge starting at column 3 on a tile that begins at column 5, with 80 px
        // columns, gives an xOffset of -160.
        if (col == pageFromCol && col != mergeRange.getFromCol()) {
            int xOffset = 0;
            for (int c = mergeRange.getFromCol(); c < col; c++) {
                xOffset += tvAdapter.getColWidth(c);
            }
            cellStyle.setxOffset(-xOffset);
            setBorderLeftByBgCorlor(cellStyle);
        }
        
        return cellStyle;
    }
    
    /**
     * Adds a top border in the background color only when there is no top border and a background
     * color is set. Styles with existing borders are left as they are.
     */
    private void setBorderTopByBgCorlor(ExStyle style) {
        Color bgCorlor = style.getBackgroundColor();
        ExBorder tBoder = style.getBorderTop();
        if (tBoder == null && bgCorlor != null) {
            tBoder = new ExBorder();
            tBoder.setBorderColor(style.getBackgroundColor());
            style.setBorderTop(tBoder);
        }
    }
    
    /**
     * Same rule as setBorderTopByBgCorlor, applied to the left border.
     */
    private void setBorderLeftByBgCorlor(ExStyle style) {
        Color bgCorlor = style.getBackgroundColor();
        ExBorder tBoder = style.getBorderLeft();
        if (tBoder == null && bgCorlor != null) {
            tBoder = new ExBorder();
            tBoder.setBorderColor(style.getBackgroundColor());
            style.setBorderLeft(tBoder);
        }
    }
    
    /**
     * Returns the first merge range containing the cell by a linear scan. A null list means no
     * merges. This runs for every cell drawn.
     */
    private RowColRange getCellMergeRange(int row, int col) {
        List<RowColRange> mergeRanges = tvAdapter.getMergeRanges();
        if (mergeRanges == null) {
            return null;
        }
        
        for (RowColRange range : mergeRanges) {
            if (row >= range.getFromRow() && row <= range.getToRow() 
                    && col >= range.getFromCol() && col <= range.getToCol()) {
                return range;
            }
        }
        
        return null;
    }


    /**
     * Draws the diagonal header into the graphics already clipped to cell (0,0), using the
     * adapter's titles.
     */
    private void createCrossHeader(Graphics cellGraphics) {
        DiagonalUtil.draw(cellGraphics, 1f, tvAdapter);
    }
    
}
