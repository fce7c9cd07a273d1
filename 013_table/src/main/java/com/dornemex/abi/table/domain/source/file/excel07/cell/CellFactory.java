/*
 * Chooses the cell class from the parsed data type, then stamps the cell with its address and,
 * when it names a style, with that style's number format. If ExcelDataUtil then judges the cell a
 * date cell, it is replaced by a date cell. Types without their own branch become empty cells.
 * Callers must use the returned object, because it may differ from the one built first.
 */
package com.dornemex.abi.table.domain.source.file.excel07.cell;

import com.dornemex.abi.data.domain.source.file.excel07.cell.BooleanCellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.DateCellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.EmptyCellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.FormulaCellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.InlineStringCell;
import com.dornemex.abi.table.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.table.util.ExcelDataUtil;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;

/**
 * Builds cells from the attributes of a sheet's c element while reading. Numbers and shared
 * strings use this package's cells; the other types use the shared cell classes.
 */
public class CellFactory {

    /**
     * 创建单元格
     */
    public static CellInfo createCellInfo(CellDataType cellDataType, Attributes attributes,
                                          Excel07SaxReaderContext readerContext) {
        CellInfo cellInfo = null;
        switch (cellDataType) {
            case BOOL:
                cellInfo = new BooleanCellInfo();
                break;
            case FORMULA:
                cellInfo = new FormulaCellInfo();
                break;
            case NUMBER:
                cellInfo = new NumberCellInfo();
                break;
            case INLINESTR:
                cellInfo = new InlineStringCell();
                break;
            case SSTINDEX:
                cellInfo = new SstStringCellInfo();
                break;
            default:
                cellInfo = new EmptyCellInfo();
                break;
        }

        // The "r" attribute is the cell address, e.g. "B3".
        cellInfo.setCellAddress(attributes.getValue("r"));

        // The s attribute is an index into the workbook styles table; parseInt throws
        // NumberFormatException if it is not a number.
        String xfIndexStr = attributes.getValue("s");
        if (xfIndexStr != null) {
            XSSFCellStyle style = readerContext.getStylesTable().getStyleAt(Integer.parseInt(xfIndexStr));
            int numFmtIndex = style.getDataFormat();
            String numFmtString = style.getDataFormatString();
            // A style with no stored format string falls back to the built-in format for its
            // numeric index.
            if (numFmtString == null) {
                numFmtString = BuiltinFormats.getBuiltinFormat(numFmtIndex);
            }
            cellInfo.setNumFmtIndex(numFmtIndex);
            cellInfo.setNumFmtString(numFmtString);
        }

        // A number cell with a date format becomes a date cell with the same location and format.
        if (ExcelDataUtil.isDateCell(cellInfo)) {
            DateCellInfo dateCellInfo = new DateCellInfo();
            // Only location and number format are copied; the first cell is discarded and the date
            // cell gets no value here.
            dateCellInfo.setLocation(cellInfo.getRow(), cellInfo.getCol());
            dateCellInfo.setNumFmtIndex(cellInfo.getNumFmtIndex());
            dateCellInfo.setNumFmtString(cellInfo.getNumFmtString());
            return dateCellInfo;
        }
        return cellInfo;
    }

}
