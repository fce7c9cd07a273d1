package com.dornemex.abi.data.domain.source.file.excel07.cell;

import com.dornemex.abi.common.i18n.Messages;

import org.xml.sax.SAXException;

/**
 * A merged cell region given by first and last row and column, parsed from a reference such as
 * "A1:N1". Row numbers are used as written, and columns convert from letters with A as 1. cellInfo
 * is transient, so Java serialization skips it. Lists of these ranges are stored per sheet through
 * ExcelMetaInfoReadAndWriter.updateMergeRangeAndTotalCounts.
 */
public class MergeCellRange {

    private int firstRow;
    private int firstCol;
    private int lastRow;
    private int lastCol;

    private transient CellInfo cellInfo;

    /**
     * The parameters come in the order first row, last row, first column, last column, which
     * differs from the order the fields are declared in.
     */
    public MergeCellRange(int firstRow, int lastRow, int firstCol,
                          int lastCol){
        super();

        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstCol = firstCol;
        this.lastCol = lastCol;
    }

    public CellInfo getCellInfo() {
        return cellInfo;
    }

    public void setCellInfo(CellInfo cellInfo) {
        this.cellInfo = cellInfo;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getLastCol() {
        return lastCol;
    }

    /**
     * 将单元格范围字符串转换成MergeCellRange
     * @param mergeRef String
     * @return MergeCellRange
     * @throws SAXException
     */
    public static MergeCellRange parse(String mergeRef) throws SAXException{
        //例如：A1:N1,字符串存在问题,抛出异常
        try{
            // A reference without ':' makes index[1] fail; the catch below turns that into a
            // SAXException.
            String[] index = mergeRef.split(":");
            // Deletes every character outside the class of letters and parentheses, so "AB12"
            // leaves "AB".
            String fcolStr = index[0].replaceAll("[^(A-Za-z)]", "");
            // Takes what follows the letters as the row: "AB12" gives "12".
            String frowStr = index[0].substring(
                    index[0].indexOf(fcolStr) + fcolStr.length());
            String lcolStr = index[1].replaceAll("[^(A-Za-z)]", "");
            String lrowStr = index[1].substring(
                    index[1].indexOf(lcolStr) + lcolStr.length());

            int firstCol = excelColStrToNum(fcolStr, fcolStr.length());
            int lastCol = excelColStrToNum(lcolStr,
                    lcolStr.length());
            // Non-numeric row text throws here and is also wrapped as a SAXException.
            int firstRow = Integer.parseInt(frowStr);
            int lastRow = Integer.parseInt(lrowStr);

            return new MergeCellRange(firstRow, lastRow, firstCol,
                    lastCol);
        }catch (Exception e){
            // The localized message has one %s, which is filled with the failing reference.
            String msg = Messages.getMLS("cellError", "合并单元格%s存在问题", Messages.ProjectName.ABI_DATA);
            throw new SAXException(String.format(msg, mergeRef),e);
        }
    }

    /**
     * Excel列字符(如AB)转换成列索引
     * @param colStr col 列坐标字符串
     * @param length 字符串长度
     * @return col索引
     */
    private static int excelColStrToNum(String colStr, int length) {
        // Reads the letters as base 26 with A=1, going from right to left: "AB" gives 2 + 1*26 =
        // 28. The compound assignment casts the double from Math.pow back to int.
        int num = 0;
        int result = 0;
        for(int i = 0; i < length; i++) {
            char ch = colStr.charAt(length - i - 1);
            num = ch - 'A' + 1 ;
            num *= Math.pow(26, i);
            result += num;
        }
        return result;
    }

}
