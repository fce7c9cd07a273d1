/*
 * Inline string cell. initRawValue passes the cell text through XSSFRichTextString and keeps its
 * toString result as the raw value. All conversions come from the string-cell base.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class InlineStringCell extends AbstractStringCellInfo {

    public InlineStringCell() {
        this.setCellDataType(CellDataType.INLINESTR);
    }

    @Override
    public void initRawValue(SharedStringsTable sst) {
        // The stored text is the toString result of the rich text object, not the original string
        // itself.
        XSSFRichTextString xssfRichTextString = new XSSFRichTextString(this.getCellOriginalValue());
        this.rawValue = xssfRichTextString.toString();
    }

    @Override
    protected CellInfo newInstance() {
        InlineStringCell cell = new InlineStringCell();
        cell.rawValue = rawValue;
        return cell;
    }

}
