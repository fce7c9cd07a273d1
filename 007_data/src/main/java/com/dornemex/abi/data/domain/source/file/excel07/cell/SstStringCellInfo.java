/*
 * Resolves a shared-string cell, whose original value is an index into the workbook's shared
 * strings table. initRawValue looks the index up, and keeps the text itself as the value when it
 * is not an integer. newInstance copies only the resolved string.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import org.apache.poi.xssf.model.SharedStringsTable;

/**
 * 共享字符串单元格
 *
 */
public class SstStringCellInfo extends AbstractStringCellInfo {

    public SstStringCellInfo() {
        super();
        this.setCellDataType(CellDataType.SSTINDEX);
    }

    @Override
    public void initRawValue(SharedStringsTable sharedStringsTable) {
        try {
            int index = Integer.parseInt(getCellOriginalValue());
            rawValue = sharedStringsTable.getItemAt(index).getString();
        } catch (NumberFormatException e) {
            rawValue = getCellOriginalValue();
        }
    }

    @Override
    protected CellInfo newInstance() {
        SstStringCellInfo cellInfo = new SstStringCellInfo();
        cellInfo.rawValue = this.rawValue;
        return cellInfo;
    }
}
