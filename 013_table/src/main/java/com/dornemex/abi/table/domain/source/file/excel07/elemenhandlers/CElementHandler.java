/*
 * Handles each c element of a sheet: the start builds a CellInfo whose type comes from the t
 * attribute and makes it the context's current cell, and the end, once nested v or t handlers have
 * set its text, fills column gaps with empty cells and adds the cell to the row. Cells inside a
 * merged range reuse the value of the range's top-left cell, which is parsed once and stored on
 * the range.
 */
package com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.abi.table.domain.source.file.excel07.cell.CellFactory;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.EmptyCellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.MergeCellRange;

import org.xml.sax.Attributes;

/**
 * 单元格数据的处理类
 *
 */
public class CElementHandler extends ElementHandlerAdapter {

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        // A missing t attribute reaches CellDataType.of as null.
        CellDataType cellDataType = CellDataType.of(attributes.getValue("t"));
        CellInfo cellInfo = CellFactory.createCellInfo(cellDataType, attributes, context);
        context.setCurrentCell(cellInfo);
    }

    /**
     * 填充之前为空的单元格
     *
     */
    private void fillBlankCell(Excel07SaxReaderContext context) {
        CellInfo currentCell = context.getCurrentCell();
        int length = context.getColSize();
        // Gap filling starts after the last added cell's column, or after column 0 when the row is
        // still empty; e.g. previous column 2 and current column 5 add empty cells for 3 and 4.
        int preColIndex = (length == 0) ? 0 : context.getCell(length - 1).getCol();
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
            //非合并单元格，直接填充
            fillBlankCell(context);
            // The value is parsed only at the element's end, after the v or t content has been set
            // on the cell.
            cell.initRawValue(context.getSharedStringsTable());
            context.addNewCell(cell);
            return;
        }
        // Only a cell in the range's first column fills gaps; later columns of the same range
        // follow straight after it.
        if (cellRange.getFirstCol() == cell.getCol()) {
            //合并单元格是第一列，当前col所在的cell也需要填充
            fillBlankCell(context);
        }
        //合并单元格处理
        processMergeCell(context, cell, cellRange);
    }

    private void processMergeCell(Excel07SaxReaderContext context, CellInfo cell, MergeCellRange cellRange) {
        if (isFirstMergeCell(cellRange, cell)) {
            cell.initRawValue(context.getSharedStringsTable());
            cellRange.setCellInfo(cell);
            context.addNewCell(cell);
        } else {
            // Other cells of a range become a copy of the stored top-left cell moved to their own
            // position, which relies on the top-left cell having been handled earlier in the
            // sheet; the copy also replaces the current cell.
            CellInfo copyMergeCellInfo = cellRange.getCellInfo().createCopy(false);
            copyMergeCellInfo.setLocation(cell.getRow(), cell.getCol());
            context.setCurrentCell(copyMergeCellInfo);
            context.addNewCell(copyMergeCellInfo);
        }
    }

    private boolean isFirstMergeCell(MergeCellRange cellRange, CellInfo cell) {
        return cellRange.getFirstCol() == cell.getCol() && cellRange.getFirstRow() == cell.getRow();
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.C_ELEMENT;
    }
}
