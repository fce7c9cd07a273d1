/*
 * Writes the table exposed by an IExportAdapter to an xlsx file through two streaming POI
 * workbooks. exportToFile first rejects tables that are too large. Inside the file's write
 * callback it then does four things in order. It builds a helper workbook that keeps every row in
 * memory, holding only empty rows and left-header cells. It computes row outline grouping on that
 * helper. It writes the real sheet row by row, copying each row's outline level from the helper.
 * Last, it applies column grouping and writes the result to the stream. Cell styles are cached in
 * cellStyleMap and a DataFormat is created lazily; both belong to one workbook and are reset after
 * each export.
 */
package com.dornemex.abi.export.excel;

import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.excel.IExcelCustomStrategy;
import com.dornemex.abi.core.exception.ExportException;
import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.core.model.exhibition.longer.headcell.SubtotalCell;
import com.dornemex.abi.core.model.exhibition.longer.headcell.TreeNodeCell;
import com.dornemex.abi.export.common.diagonal.DiagonalUtil;
import com.dornemex.abi.export.common.exception.ExportIOException;
import com.dornemex.abi.export.common.exception.ExportTooMuchColsException;
import com.dornemex.abi.export.common.exception.ExportTooMuchRowsException;
import com.dornemex.abi.export.common.model.ExAlign;
import com.dornemex.abi.export.common.model.ExBorder;
import com.dornemex.abi.export.common.model.ExFont;
import com.dornemex.abi.export.common.model.ExStyle;
import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.export.common.model.RowColRange;
import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.awt.Color;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.ReadingOrder;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;

/**
 * 使用SXSSFWorkbook -- 基于对象池技术的流的形式的Excel工作簿，适用于生成大量数据，但占用实际内存非常小的xlsx文件
 *
 */
public class ExcelExport {
    private static final String DEFAULT_SHEET_NAME = "Sheet1";
    /**
     * Divided by the column count in calKeepRows to get the row window of the output workbook.
     */
    private static final int DEFAULT_KEEP_CELLS = 2000; // 默认在内存中保留的单元格数

    /**
     * Created by writeCell before the first style lookup, because getCellStyle needs it for format
     * strings; reset to null after each export.
     */
    private DataFormat dataFormat;
    private IExportAdapter tvAdapter;
    /**
     * Keys are ExStyle hash codes, so styles with equal hashes share one XSSFCellStyle, and a
     * change to a returned style reaches every cell using it; cleared after each export because
     * styles cannot move between workbooks.
     */
    private HashMap<Object, Object> cellStyleMap = new HashMap<Object, Object>();

    public ExcelExport(IExportAdapter tvAdapter) {
        // Every later adapter call goes through this wrapper rather than the adapter passed in.
        this.tvAdapter = new FlatHeaderStyleTVAdapter(tvAdapter);
    }

    public void exportToFile(IFile file) throws ExportException {
        long start = System.currentTimeMillis();
        final int rowNum = tvAdapter.getRowCount();
        final int colNum = tvAdapter.getColCount();
        // A table with zero rows or zero columns writes nothing and returns without error; this
        // also keeps calKeepRows from dividing by zero.
        if (rowNum != 0 && colNum != 0) {
            // The limits are checked before any file is touched, so 1048576 rows or 16384 columns
            // fail without opening the target.
            if (rowNum > 1048575) {
                throw new ExportTooMuchRowsException("1048575");
            } else if (colNum > 16383) {
                throw new ExportTooMuchColsException("16383");
            } else {
                // Failures here are only logged, so the export still goes on.
                createTempDir();
                try {
                    file.write(new IWriteCall() {
                        public void call(OutputStream outputStream) throws IOException {
                            // A window of -1 stops automatic flushing, so every helper row stays
                            // readable through getRow and can still be regrouped after it is
                            // written.
                            SXSSFWorkbook wbHelper = new SXSSFWorkbook(-1); //获取全部内容使用的临时工作簿
                            // Rows beyond this window are flushed to temporary files as later rows
                            // are created, so anything set on a row must happen while it is still
                            // in memory.
                            SXSSFWorkbook wb = new SXSSFWorkbook(calKeepRows(colNum));
                            try {
                                // Order matters: grouping needs the helper rows to exist, and
                                // writeCell reads the outline levels that grouping produced.
                                writeCellHelper(wbHelper, rowNum, colNum);
                                setGroupRowHelper(wbHelper,rowNum,colNum);
                                writeCell(wb, wbHelper, rowNum, colNum);

                                // Column grouping acts on columns rather than rows, so it can run
                                // after the rows have been flushed.
                                setGroup(wb,rowNum,colNum);
                                wb.write(outputStream);
                            } catch (UserStoppedException e) {
                                // The callback may only throw IOException, so a user stop is
                                // wrapped here and ends up as an ExportIOException below.
                                throw new IOException(e);
                            } finally {
                                //释放辅助工作簿产生的临时文件
                                wbHelper.dispose();
                                CloseUtil.close(new Closeable[]{wbHelper});
                                //删除生成xlsx时创建的临时xml文件
                                wb.dispose();
                                CloseUtil.close(new Closeable[]{wb});
                            }
                        }
                    }
                    , true);
                } catch (IOException e) {
                    // Any write failure, including a wrapped user stop, reaches the caller as
                    // ExportIOException.
                    throw new ExportIOException(e);
                } finally {
                    // Runs on success and failure alike, so a later export never reuses styles or
                    // a format table from a disposed workbook.
                    cellStyleMap.clear();
                    this.dataFormat = null;
                }
                if (LogUtil.isDebugEnabled()) {
                    LogUtil.debug("export excel end,usedTime:" + (System.currentTimeMillis() - start));
                }
            }
        }
    }

    /**
     * 把所有单元格都生成（不用实际的内容，空单元格即可）
     * @param wb
     * @param rowNum
     * @param colNum
     * @throws UserStoppedException
     */
    private void writeCellHelper(SXSSFWorkbook wb, int rowNum, int colNum) throws UserStoppedException {
        // Only the row structure matters here; cells are created just for the left-header columns.
        int leftHeadColCount = this.tvAdapter.getLeftHeadColCount();
        Sheet sheet = wb.createSheet(DEFAULT_SHEET_NAME);
        // Every row index must exist, or sheetHelper.getRow(r) in writeCell would return null.
        for (int r = 0; r < rowNum; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < leftHeadColCount; c++) {
                row.createCell(c);
            }
        }
    }

    private void writeCell(SXSSFWorkbook wb, SXSSFWorkbook wbHelper, int rowNum, int colNum) throws UserStoppedException {
        int topHeadRowCount = this.tvAdapter.getTopHeadRowCount();
        int leftHeadColCount = this.tvAdapter.getLeftHeadColCount();

        SXSSFSheet sheet = wb.createSheet(DEFAULT_SHEET_NAME);
        // The sheet direction follows the adapter; getCellStyle sets the matching reading order on
        // each style.
        sheet.setRightToLeft(this.tvAdapter.isRTL());
        Sheet sheetHelper = wbHelper.getSheetAt(0);
        // merge block
        initMergeBlock(sheet, this.tvAdapter);

        if (this.dataFormat == null) {
            this.dataFormat = wb.createDataFormat();
        }
        for (int r = 0; r < rowNum; r++) {
            Row row = sheet.createRow(r);
            // The level is copied at creation time, while the row is still inside the streaming
            // window.
            sheet.setRowOutlineLevel(r,sheetHelper.getRow(r).getOutlineLevel());
            // The adapter's row height is in pixels and is converted to twips for POI.
            row.setHeight((short) UnitUtil.pixelToTwip(this.tvAdapter.getRowHeight(r)));
            for (int c = 0; c < colNum; c++) {
                Cell cell = row.createCell(c);
                // Column widths are set once, while the first row is written.
                if (r == 0) {
                    sheet.setColumnWidth(c, (int) UnitUtil.pixelToExcelWidth(this.tvAdapter.getColWidth(c)));
                }
                XSSFCellStyle cellStyle = getCellStyle(wb, r, c);
                Object oValue = this.tvAdapter.getCellModell(r, c);
                String sValue;
                // Tree nodes in left-header columns are indented by level; tree nodes in
                // top-header rows are centred on the shared cached style.
                if (oValue instanceof TreeNodeCell) {
                    TreeNodeCell treeNode = (TreeNodeCell) oValue;
                    sValue = getStringOfTreeNode(r, c, treeNode, (c < leftHeadColCount));
                    if (r < topHeadRowCount) {
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                    }
                } else {
                    sValue = this.tvAdapter.getStringValue(oValue);
                }
                // For example, a 40000-character value keeps 32764 characters plus "..." and
                // becomes exactly 32767 characters long.
                if (sValue.length() > 32767) {// excel2007 单元格限制 32767
                    sValue = sValue.substring(0, 32764) + "...";
                }
                // Only the data area, below the top header and right of the left header, is parsed
                // as numbers: "12.5" is stored as 12.5 and "1e3" as 1000.0, while "abc" fails
                // parsing and is stored as text.
                if ((r >= topHeadRowCount) && (c >= leftHeadColCount) && sValue != null && sValue.length() > 0) {
                    try {
                        cell.setCellValue(Double.parseDouble(sValue));
                    } catch (NumberFormatException t) {
                        cell.setCellValue(sValue);
                    }
                } else {
                    // Header cells are always written as text, and an empty string becomes a blank
                    // cell.
                    if (sValue == null || sValue.isEmpty()) {
                        cell.setBlank();
                    } else {
                        cell.setCellValue(sValue);
                    }
                }
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * Returns "" when the node text is null or empty.
     */
    private String getStringOfTreeNode(int r, int c, TreeNodeCell treeNode, boolean isRowHeader) {
        if ((treeNode.getText() == null) || (treeNode.getText().isEmpty())) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            // Row headers get four spaces per level before the trimmed text, so level 2 and "
            // Sales " give eight spaces then "Sales"; column headers keep the text untrimmed and
            // unindented.
            if (isRowHeader) {
                // 层级
                for (int k = 0; k < treeNode.getLevel(); k++) {
                    sb.append("    ");
                }
                sb.append(treeNode.getText().trim());
            } else {
                //无层级
                sb.append(treeNode.getText());
            }
            return sb.toString();
        }
    }

    private void setGroup(SXSSFWorkbook wb, int rowNum, int colNum) throws UserStoppedException {
        Sheet sheet = wb.getSheetAt(0);
        setGroupColumn(sheet, rowNum, colNum);
        // Summary rows sit above their detail rows and summary columns to the left, matching
        // parent headers that come before their children.
        sheet.setRowSumsBelow(false);
        sheet.setRowSumsRight(false);
    }

    private void setGroupRowHelper(SXSSFWorkbook wb, int rowNum, int colNum) throws UserStoppedException {
        Sheet sheet = wb.getSheetAt(0);
        // Runs on the helper sheet, whose rows all stay in memory.
        setGroupRow(sheet, rowNum, colNum);
    }

    private void setGroupRow(Sheet sheet, int rowNum, int colNum) throws UserStoppedException {
        // Walks the left-header columns from left to right. In each column it moves down the
        // header cells from the first data row, using getNextCellIndex to jump over a cell's span,
        // and stops at the first cell that is not a TreeNodeCell. Each node with descendants has
        // its descendant rows grouped.
        boolean isRow = true;
        int topHeadRowCount = this.tvAdapter.getTopHeadRowCount();
        int leftHeadColCount = this.tvAdapter.getLeftHeadColCount();
        // levelCount starts at 0 and is checked with <=, so at most nine columns are processed.
        int maxLevel = 8;
        int colMaxLevel = 0;
        int colPreMaxLevel = 0;
        int levelCount = 0;
        // Bit c is set when no node in column c had descendants; getLevelOfPreCol then skips its
        // leaf correction for that column.
        BitSet isColAllLeaf = new BitSet(leftHeadColCount);
        //行头方向上有几列就循环几次
        for (int c = 0; (c < leftHeadColCount) && (levelCount <= maxLevel); c++) {
            boolean isAllLeaf = true;
            // 列方向上所有叶子节点层级都为0则不进行分组
            // 列方向上第一个单元格行方向上下标
            for (int r = topHeadRowCount; r < rowNum;) {
                Object node = this.tvAdapter.getCellModell(r, c);
                if (!(node instanceof TreeNodeCell)) {
                    break;
                }
                int level = ((TreeNodeCell) node).getLevel();
                RowColRange childrenRange = findChildrenRange(r, c, isRow);
                if (childrenRange != null) {
                    int levelAdd = 1;
                    // A level-0 node in a later column is pushed down to the depth already reached
                    // by earlier columns. For example, if colPreMaxLevel is 2 and the earlier
                    // columns give 0 for this row, the range is grouped twice; a zero or negative
                    // difference groups nothing.
                    if (level == 0) {
                        int currentLevel = getLevelOfPreCol(r, c, isColAllLeaf);
                        if (currentLevel != colPreMaxLevel) {
                            levelAdd = colPreMaxLevel - currentLevel;
                        }
                    }
                    groupRow(sheet, childrenRange.getFromRow(), childrenRange.getToRow(), levelAdd);
                    isAllLeaf = false;
                }
                // colMaxLevel is never reset, so it holds the deepest level reached so far, and it
                // becomes colPreMaxLevel for the next column.
                if (colMaxLevel < (level + colPreMaxLevel)) {
                    colMaxLevel = level + colPreMaxLevel;
                }
                r = tvAdapter.getNextCellIndex(r, c, isRow);
            }
            isColAllLeaf.set(c, isAllLeaf);
            levelCount++;
            colPreMaxLevel = colMaxLevel;
        }
    }

    private void setGroupColumn(Sheet sheet, int rowNum, int colNum) throws UserStoppedException {
        // Mirrors setGroupRow, walking top-header rows across columns to group data columns.
        boolean isRow = false;
        int topHeadRowCount = this.tvAdapter.getTopHeadRowCount();
        int leftHeadColCount = this.tvAdapter.getLeftHeadColCount();
        int maxLevel = 8;
        int rowMaxLevel = 0;
        int rowPreMaxLevel = 0;
        int levelCount = 0;
        BitSet isRowAllLeaf = new BitSet(leftHeadColCount);
        //列头方向上有几行就循环几次
        for (int r = 0; (r < topHeadRowCount) && (levelCount <= maxLevel); r++) {
            boolean isAllLeaf = true;
            for (int c = leftHeadColCount; c < colNum;) {
                Object node = this.tvAdapter.getCellModell(r, c);
                if (!(node instanceof TreeNodeCell)) {
                    break;
                }
                int level = ((TreeNodeCell) node).getLevel();
                RowColRange childrenRange = findChildrenRange(r, c, isRow);
                if (childrenRange != null) {
                    int levelAdd = 1;
                    if (level == 0) {
                        int currentLevel = getLevelOfPreRow(r, c, isRowAllLeaf);
                        if (currentLevel != rowPreMaxLevel) {
                            levelAdd = rowPreMaxLevel - currentLevel;
                        }
                    }
                    groupColumn(sheet, childrenRange.getFromCol(), childrenRange.getToCol(), levelAdd);
                    isAllLeaf = false;
                }

                if (rowMaxLevel < (level + rowPreMaxLevel)) {
                    rowMaxLevel = level + rowPreMaxLevel;
                }
                c = tvAdapter.getNextCellIndex(r, c, isRow);
            }
            isRowAllLeaf.set(r, isAllLeaf);
            levelCount++;
            rowPreMaxLevel = rowMaxLevel;
        }
    }

    /**
     * 层级处理（行方向）
     * @param r
     * @param c
     * @param isColAllLeaf 第i列的节点是否都为叶子节点，true：都为叶子节点
     * @return
     */
    private int getLevelOfPreCol(int r, int c, BitSet isColAllLeaf) {
        // Sums the levels of the tree nodes in row r of the columns before c, then subtracts one
        // for each such node that is a leaf, counted only for columns that had some node with
        // descendants. For example, earlier nodes of level 1 and 2, where the second is a leaf,
        // give 1 + 2 - 1 = 2.
        int level = 0;
        for (int i = 0; i < c; i++) {
            Object cellModel = this.tvAdapter.getCellModell(r, i);
            if (cellModel instanceof TreeNodeCell) {
                TreeNodeCell node = ((TreeNodeCell) cellModel);
                level += node.getLevel();
                if (!isColAllLeaf.get(i)) {
                    // The next cell down in column i, found past the node's span, decides whether
                    // the node is a leaf.
                    Object nextCellModel = this.tvAdapter.getCellModell(tvAdapter.getNextCellIndex(r,i,true), i);
                    if (isLeafNode(node, nextCellModel)) {
                        level--;
                    }
                }
            }
        }
        return level;
    }

    /**
     * 层级处理（仅列方向）
     * @param r
     * @param c
     * @param isRowAllLeaf
     * @return
     */
    private int getLevelOfPreRow(int r, int c, BitSet isRowAllLeaf) {
        // Same sum as getLevelOfPreCol, taken over the header rows above r in column c, with the
        // next cell to the right deciding leaf status.
        int level = 0;
        for (int i = 0; i < r; i++) {
            Object cellModel = this.tvAdapter.getCellModell(i, c);
            if (cellModel instanceof TreeNodeCell) {
                TreeNodeCell node = (TreeNodeCell) cellModel;
                level += node.getLevel();
                if (!isRowAllLeaf.get(i)) {
                    Object nextCellModel = this.tvAdapter.getCellModell(i, tvAdapter.getNextCellIndex(i,c,false));
                    if (isLeafNode(node, nextCellModel)) {
                        level--;
                    }
                }
            }
        }
        return level;
    }

    private RowColRange findChildrenRange(int r, int c, boolean isRow) {
        // Precondition: (r, c) holds a TreeNodeCell, as both callers check before calling.
        RowColRange range = null;
        Object cell = this.tvAdapter.getCellModell(r, c);
        int currentLevel = ((TreeNodeCell) cell).getLevel();
        int toIndex = -1;
        // len is the last row or column index; the scan never reads a cell beyond it.
        int len = (isRow) ? this.tvAdapter.getRowCount() - 1 : this.tvAdapter.getColCount() - 1;
        int nextI;
        // Steps through cell starts after the node. It extends toIndex to the end of each deeper
        // tree node or subtotal cell, skips null or other cells, and stops at the first tree node
        // of the same or a shallower level.
        for (int i = (isRow) ? r : c; i < len; i = nextI) {
            nextI = (isRow) ? tvAdapter.getNextCellIndex(i,c,isRow) : tvAdapter.getNextCellIndex(r,i,isRow);
            if (nextI > len) {
                break;
            }
            Object nextCell = (isRow) ? this.tvAdapter.getCellModell(nextI, c) : this.tvAdapter.getCellModell(r, nextI);
            // nextI is already assigned, so continue still moves the scan on.
            if (nextCell == null) {
                continue;
            }else if (nextCell instanceof TreeNodeCell) {
                TreeNodeCell nextNode = (TreeNodeCell) nextCell;
                if (nextNode.getLevel() <= currentLevel) {
                    break;
                }
                if (nextNode.getLevel() > currentLevel) {
                    if (isRow) {
                        RowColRange nextCellRange = this.tvAdapter.getCellRange(nextI, c);
                        toIndex = nextCellRange.getToRow();
                    } else {
                        RowColRange nextCellRange = this.tvAdapter.getCellRange(r, nextI);
                        toIndex = nextCellRange.getToCol();
                    }
                }
            } else if (nextCell instanceof SubtotalCell) {
                RowColRange nextCellRange = (isRow) ? this.tvAdapter.getCellRange(nextI, c) : this.tvAdapter.getCellRange(r, nextI);
                toIndex = (isRow) ? nextCellRange.getToRow() : nextCellRange.getToCol();
            }
        }
        // The result runs from the index after the node to toIndex, or is null when no descendant
        // was found. For example, a level-0 node at row 2 followed by level-1 nodes spanning rows
        // 3 and 4-5, then a level-0 node at row 6, gives rows 3 to 5.
        if (toIndex != -1) {
            range = new RowColRange();
            if (isRow) {
                range.setFromRow(r + 1);
                range.setToRow(toIndex);
            } else {
                range.setFromCol(c + 1);
                range.setToCol(toIndex);
            }
        }
        return range;
    }

    private void groupRow(Sheet sheet, int fromRow, int toRow, int times) {
        // Each call adds one outline level to the range, so times sets how many levels deeper the
        // rows go.
        for (int i = 0; i < times; i++) {
            sheet.groupRow(fromRow, toRow);
        }
    }

    private void groupColumn(Sheet sheet, int fromCol, int toCol, int times) {
        for (int j = 0; j < times; j++) {
            sheet.groupColumn(fromCol, toCol);
        }
    }

    /**
     * 节点是否为叶子节点(对于平面树结构)
     * @param node 当前节点
     * @param nextCellModel 下一个节点
     * @return
     */
    private boolean isLeafNode(TreeNodeCell node, Object nextCellModel) {
        // A null, a non-tree cell, or a tree node at the same or a shallower level means the node
        // has no children.
        if (nextCellModel instanceof TreeNodeCell) {
            return (((TreeNodeCell) nextCellModel).getLevel() <= node.getLevel());
        } else {
            return true;
        }
    }

    private void createCrossHeader(Workbook wb, Sheet sheet) {
        // Nothing is drawn when the diagonal header image is null.
        byte[] crossHeader = DiagonalUtil.getCrossHeader(1.0f, this.tvAdapter);
        if (null != crossHeader) {
            int picIndex = wb.addPicture(crossHeader, Workbook.PICTURE_TYPE_PNG);
            Drawing patriarch = sheet.createDrawingPatriarch();  //建立新绘图
            //锚点 dx1、dx2 的坐标范围为 0～1023；dy1、dy2 的坐标范围为 0～255
            XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 1023, 255, 0, 0, tvAdapter.getLeftHeadColCount(), tvAdapter.getTopHeadRowCount());
            patriarch.createPicture(anchor, picIndex);
        }
    }

    private int calKeepRows(int colNum) {
        // For example, 30 columns keep 66 rows in memory, while 3000 columns would give 0 and are
        // raised to 1.
        int keepRows = DEFAULT_KEEP_CELLS / colNum; // 确保默认内存不超过2000单元格
        return (keepRows == 0) ? 1 : keepRows;
    }

    private XSSFCellStyle getCellStyle(Workbook wb, int rowIndex, int colIndex) {
        ExStyle style = this.tvAdapter.styleAt(rowIndex, colIndex);
        XSSFCellStyle cellStyle;
        // A style is built only on the first lookup of each hash; later cells reuse it.
        if (cellStyleMap.containsKey(style.hashCode())) {
            cellStyle = (XSSFCellStyle) cellStyleMap.get(style.hashCode());
        } else {
            cellStyle = (XSSFCellStyle) wb.createCellStyle();
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // Every cell gets a solid fill, and a missing background falls back to white.
            cellStyle.setFillForegroundColor(new XSSFColor((style.getBackgroundColor() == null ? Color.white : style.getBackgroundColor()), new DefaultIndexedColorMap()));
            // Only MIDDLE is mapped; any other vertical alignment keeps the POI default.
            if (style.getVerticalAlignment() == ExAlign.MIDDLE) {
                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            }
            // Alignments other than CENTER, LEFT and RIGHT keep the POI default.
            switch (style.getHorizontalAlignment()) {
                case CENTER:
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                    break;
                case LEFT:
                    cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    break;
                case RIGHT:
                    cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                    break;
            }
            ExFont exFont = style.getExFont();
            XSSFFont font = (XSSFFont) wb.createFont();
            font.setFontName(exFont.getFontName());
            font.setFontHeightInPoints((short) exFont.getFontSize());
            // Bold only when the font style equals 1.
            font.setBold((exFont.getFontStyle() == 1));

            ExBorder borderTop = style.getBorderTop();
            ExBorder borderBottom = style.getBorderBottom();
            ExBorder borderLeft = style.getBorderLeft();
            ExBorder borderRight = style.getBorderRight();
            // A border is drawn thin in its given colour only on the sides where the ExStyle has
            // one.
            if (borderTop != null) {
                cellStyle.setBorderTop(BorderStyle.THIN);
                cellStyle.setBorderColor(XSSFCellBorder.BorderSide.TOP, new XSSFColor(borderTop.getBorderColor(), new DefaultIndexedColorMap()));
            }
            if (borderBottom != null) {
                cellStyle.setBorderBottom(BorderStyle.THIN);
                cellStyle.setBorderColor(XSSFCellBorder.BorderSide.BOTTOM, new XSSFColor(borderBottom.getBorderColor(), new DefaultIndexedColorMap()));
            }
            if (borderLeft != null) {
                cellStyle.setBorderLeft(BorderStyle.THIN);
                cellStyle.setBorderColor(XSSFCellBorder.BorderSide.LEFT, new XSSFColor(borderLeft.getBorderColor(), new DefaultIndexedColorMap()));
            }
            if (borderRight != null) {
                cellStyle.setBorderRight(BorderStyle.THIN);
                cellStyle.setBorderColor(XSSFCellBorder.BorderSide.RIGHT, new XSSFColor(borderRight.getBorderColor(), new DefaultIndexedColorMap()));
            }
            if (style.getForegroundColor() != null) {
                font.setColor(new XSSFColor(style.getForegroundColor(),new DefaultIndexedColorMap()));
            }

            String formatString = style.getFormatString();
            cellStyle.setFont(font);
            if ((formatString != null) && (formatString.length() > 0)) {
                // Needs dataFormat to be set already, which writeCell does before any style
                // lookup.
                cellStyle.setDataFormat(this.dataFormat.getFormat(formatString));
            }
            cellStyleMap.put(style.hashCode(), cellStyle);
        }
        // Applied on every call, cached or new, so the reading order always follows the adapter's
        // current direction.
        if (this.tvAdapter.isRTL()) {
            cellStyle.setReadingOrder(ReadingOrder.RIGHT_TO_LEFT);
        } else {
            cellStyle.setReadingOrder(ReadingOrder.LEFT_TO_RIGHT);
        }
        return cellStyle;
    }

    private void initFreezeLine(Sheet sheet, IExportAdapter tvAdapter) {
        // Freezes the columns left of the data area and the rows above it.
        sheet.createFreezePane(tvAdapter.getLeftHeadColCount(), tvAdapter.getTopHeadRowCount());
    }

    private void initMergeBlock(Sheet sheet, IExportAdapter tvAdapter) {
        List<RowColRange> mergeRanges = tvAdapter.getMergeRanges();
        // A null list means no merged regions.
        if (mergeRanges == null) {
            return;
        }
        // The registered strategy adds each region to the sheet; a range converts as first row,
        // last row, first column, last column.
        IExcelCustomStrategy excelCustomService = CustomStrategyRegistrar.getStrategy(IExcelCustomStrategy.class);
        for (RowColRange rowColRange : mergeRanges) {
            CellRangeAddress cellRangeAddress = new CellRangeAddress(rowColRange.getFromRow(),
                    rowColRange.getToRow(), rowColRange.getFromCol(), rowColRange.getToCol());
            excelCustomService.addMergedRegion(sheet, cellRangeAddress);
        }
    }

    private void createTempDir() {
        String tmpdir = System.getProperty("java.io.tmpdir");
        File dir = new File(tmpdir, "poifiles");
        // Uses a poifiles directory under the JVM temp directory, creating it when missing.
        boolean dirExists = dir.exists() || dir.mkdirs();
        try {
            // Both failure cases are only logged, so the caller cannot tell whether the directory
            // is usable.
            if (!dirExists) {
                throw new IOException("Could not create temporary directory '" + dir + "'");
            } else if (!dir.isDirectory()) {
                throw new IOException("Could not create temporary directory. '" + dir + "' exists but is not a directory.");
            }
        } catch (IOException e) {
            LogUtil.error("Fail to create temporary directory", e);
        }
    }
}
