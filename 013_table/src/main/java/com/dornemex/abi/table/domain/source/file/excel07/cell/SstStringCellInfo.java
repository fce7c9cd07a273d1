/*
 * Resolves a shared-string cell: initRawValue reads the cell's original text as an index into the
 * workbook's shared strings table and stores that entry's text, falling back to the original text
 * itself when it is not an integer.
 */
package com.dornemex.abi.table.domain.source.file.excel07.cell;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.abi.data.domain.source.file.excel07.cell.AbstractStringCellInfo;
import org.apache.poi.xssf.model.SharedStringsTable;

public class SstStringCellInfo extends AbstractStringCellInfo {

    public SstStringCellInfo() {
        setCellDataType(CellDataType.SSTINDEX);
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
        final SstStringCellInfo sstStringCellInfo = new SstStringCellInfo();
        sstStringCellInfo.rawValue = this.rawValue;
        return sstStringCellInfo;
    }
}
