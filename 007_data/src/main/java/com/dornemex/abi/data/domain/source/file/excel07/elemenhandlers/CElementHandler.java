/*
 * Builds one cell object per c element and appends it to the context's current row. handleStart
 * creates the cell from its t attribute, the v or t child handlers then fill in its original
 * value, and handleEnd resolves that value and adds the cell after padding any skipped columns
 * with empty cells. Merged regions are looked up in the context. The region's top-left cell is
 * stored in its range, and every later cell inside the range is added as a copy of it. When no
 * range is found for a cell, it takes the plain path.
 */
package com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellFactory;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.EmptyCellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;

import org.xml.sax.Attributes;

/**
 * 处理row内的c元素
 */
public class CElementHandler extends ElementHandlerAdapter {

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        CellDataType cellDataType = CellDataType.of(attributes.getValue(IElementHandler.T_ATTR));
        CellInfo cellInfo = CellFactory.createCellInfo(cellDataType, attributes, context);
        context.setCurrentCell(cellInfo);
    }

    private void fillBlankCell(Excel07SaxReaderContext context) {
        CellInfo currentCell = context.getCurrentCell();
        int length = context.getColSize();
        // The previous column is that of the last cell already in the row, or 0 when the row is
        // empty. E.g. a last cell at column 2 and a current cell at column 5 add empty cells at
        // columns 3 and 4.
        int preColIndex = length == 0 ? 0 : context.getCell(length - 1).getCol();
        for (int index = preColIndex + 1; index <= currentCell.getCol() - 1; index++) {
            EmptyCellInfo emptyCellInfo = new EmptyCellInfo();
            emptyCellInfo.setLocation(currentCell.getRow(), index);
            context.addNewCell(emptyCellInfo);
        }
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) {
        CellInfo cell = context.getCurrentCell();
        MergeCellRange cellRange = context.getMergeCellRange(cell.getRow(), cell.getCol());
        if (null == cellRange) {
            // Outside any merged range: pad gaps, resolve the value against the shared strings,
            // then append.
            fillBlankCell(context);
            cell.initRawValue(context.getSharedStringsTable());
            context.addNewCell(cell);
            return;
        }
        // Inside a range, gap padding runs only when the cell sits in the range's first column.
        if (cellRange.getFirstCol() == cell.getCol()) {
            fillBlankCell(context);
        }
        processMergeCell(context, cell, cellRange);
    }

    private void processMergeCell(Excel07SaxReaderContext context, CellInfo cell, MergeCellRange cellRange) {
        // The top-left cell is resolved once and stored in the range, so the other cells of the
        // region can copy its value.
        if (isFirstMergeCell(cellRange, cell)) {
            cell.initRawValue(context.getSharedStringsTable());
            cellRange.setCellInfo(cell);
            context.addNewCell(cell);
            return;
        }

        // Other cells in the range discard their own content and take a copy of the stored
        // top-left cell, placed at their own row and column. The copy also replaces the context's
        // current cell.
        CellInfo copyMergeCellInfo = cellRange.getCellInfo().createCopy(false);
        copyMergeCellInfo.setLocation(cell.getRow(), cell.getCol());
        context.setCurrentCell(copyMergeCellInfo);
        context.addNewCell(copyMergeCellInfo);
    }

    private boolean isFirstMergeCell(MergeCellRange cellRange, CellInfo cell) {
        return cellRange.getFirstCol() == cell.getCol() && cellRange.getFirstRow() == cell.getRow();
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.C_ELEMENT;
    }

}
