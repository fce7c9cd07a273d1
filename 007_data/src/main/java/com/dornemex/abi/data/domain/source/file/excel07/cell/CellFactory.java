/*
 * Builds a CellInfo from the attributes of a sheet cell element read by the SAX parser. It picks
 * the subclass from the data type, sets the position from attribute "r", and sets the number
 * format from the style index in attribute "s". It then swaps in a DateCellInfo when ExcelDataUtil
 * judges the cell to be a date. Only position, type and format are filled here; the cell text and
 * raw value are set afterwards through setOriginalValue and initRawValue.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import com.dornemex.abi.data.domain.source.file.excel07.Excel07SaxReaderContext;
import com.dornemex.abi.data.util.ExcelDataUtil;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.xml.sax.Attributes;

public class CellFactory {

    /**
     * 创建单元格
     */
    public static CellInfo createCellInfo(CellDataType cellDataType, Attributes attributes,
                                          Excel07SaxReaderContext readerContext) {
        CellInfo cellInfo = null;
        // Any type not listed, such as NULL or DATE, falls to the default branch and produces an
        // EmptyCellInfo.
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

        // An address such as "B3" is stored one-based as col 2, row 3.
        cellInfo.setCellAddress(attributes.getValue("r"));

        setCellFormatInfo(cellInfo, attributes, readerContext);

        // Runs after setCellFormatInfo, so the date check sees the cell with its format index and
        // format string already filled.
        cellInfo = convertIfIsDateType(cellInfo);

        return cellInfo;
    }

    private static void setCellFormatInfo(CellInfo cellInfo,
                                          Attributes attributes, Excel07SaxReaderContext readerContext) {
        // When there is no "s" attribute, the format index stays 0 and the format string stays
        // null.
        String xfIndexStr = attributes.getValue("s");
        if (xfIndexStr != null) {
            // The "s" value is an index into the workbook's styles table held by the reader
            // context.
            XSSFCellStyle style = readerContext.getStylesTable().getStyleAt(Integer.parseInt(xfIndexStr));
            int numFmtIndex = style.getDataFormat();
            String numFmtString = getFmtString(style, numFmtIndex);
            cellInfo.setNumFmtIndex(numFmtIndex);
            cellInfo.setNumFmtString(numFmtString);
        }
    }

    private static String getFmtString(XSSFCellStyle style, int numFmtIndex) {
        // When the style has no format string, the built-in format for the index is used instead.
        String numFmtString = style.getDataFormatString();
        if (numFmtString == null) {
            numFmtString = BuiltinFormats.getBuiltinFormat(numFmtIndex);
        }
        return numFmtString;
    }

    /**
     * The replacement DateCellInfo copies only the location and format; any subclass-specific
     * value and the original text of the first cell are left behind.
     */
    private static CellInfo convertIfIsDateType(CellInfo cellInfo) {
        if (ExcelDataUtil.isDateCell(cellInfo)) {
            DateCellInfo dateCellInfo = new DateCellInfo();
            dateCellInfo.setLocation(cellInfo.getRow(), cellInfo.getCol());
            dateCellInfo.setNumFmtIndex(cellInfo.getNumFmtIndex());
            dateCellInfo.setNumFmtString(cellInfo.getNumFmtString());
            dateCellInfo.setCellDataType(CellDataType.DATE);
            return dateCellInfo;
        }
        return cellInfo;
    }

}
