/*
 * Frames each sheet row. handleStart sets the row number and gives the context a fresh cell list
 * for the c element handlers to fill. handleEnd passes the number and the finished list to the
 * context's row data handler, if one is set. One instance keeps rowNum across rows, so a row
 * without an r attribute continues the count from the previous row.
 */
package com.dornemex.abi.data.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * row 标签处理器
 */
public class RowElementHandler extends ElementHandlerAdapter {

    /**
     * The 1-based row number, from the r attribute; without it, counted on from the previous row.
     */
    private int rowNum = 0;

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        String r = attributes.getValue("r");
        if (r != null) {
            // Example: a row with r="3" followed by a row with no r attribute gives rowNum 3 and
            // then 4.
            rowNum = Integer.parseInt(r);
        } else {
            rowNum++;
        }
        // 开始处理新的一行需要重置保存当前行数据的集合对象
        context.setCurrentRowCellList(new ArrayList<CellInfo>());
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) throws SAXException {
        List<CellInfo> rowCellList = context.getCurrentRowCellList();
        IRowDataHandler rowDataHandler = context.getRowDataHandler();
        if (null != rowDataHandler) {
            // The list passed on is the same one the cell handlers appended to since this row
            // started.
            rowDataHandler.handle(rowNum, rowCellList);
        }
    }

    @Override
    public String getElementFlag() {
        return IElementHandler.ROW_ELEMENT;
    }

}
