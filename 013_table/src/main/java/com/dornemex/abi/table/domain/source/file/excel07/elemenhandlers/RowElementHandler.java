/*
 * Tracks the row element: its start fixes the row number and gives the context an empty cell list
 * for the new row, and its end passes that number and the cells collected meanwhile to the
 * context's row data handler.
 */
package com.dornemex.abi.table.domain.source.file.excel07.elemenhandlers;

import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.table.domain.source.file.excel07.rowhandler.IRowDataHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RowElementHandler extends ElementHandlerAdapter {

    /**
     * Kept across rows, so a row without an r attribute is numbered one after the previous row; it
     * starts at 0, making such a first row number 1.
     */
    private int rowNum = 0;

    @Override
    public void handleStart(Attributes attributes, Excel07SaxReaderContext context) {
        // Reads the 1-based row number from the r attribute. When the attribute is
        // absent, counts on from the previous row.
        String r = attributes.getValue("r");
        if (r != null) {
            rowNum = Integer.parseInt(r);
        } else {
            rowNum++;
        }
        // The list is replaced rather than cleared, so a list already passed to a row handler is
        // not changed by later rows.
        context.setCurrentRowCellList(new ArrayList<>());
    }

    @Override
    public void handleEnd(Excel07SaxReaderContext context) throws SAXException {
        List<CellInfo> rowCellList = context.getCurrentRowCellList();
        IRowDataHandler rowDataHandler = context.getRowDataHandler();
        if (null != rowDataHandler) {
            //handler为空时，这一行数据不需要处理
            rowDataHandler.handle(rowNum, rowCellList);
        }
    }

    @Override
    public String getElementFlag() {
        return ROW_ELEMENT;
    }
}
