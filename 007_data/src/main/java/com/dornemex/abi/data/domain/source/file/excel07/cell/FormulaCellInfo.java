/*
 * Formula cell whose raw value is the cell text taken as-is. Every conversion is inherited from
 * the string-cell base.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import org.apache.poi.xssf.model.SharedStringsTable;

public class FormulaCellInfo extends AbstractStringCellInfo {

    public FormulaCellInfo() {
        this.setCellDataType(CellDataType.FORMULA);
    }

    @Override
    public void initRawValue(SharedStringsTable sst) {
        // The text is stored without change and parsed later only when a conversion asks for it.
        this.rawValue = this.getCellOriginalValue();
    }

    @Override
    protected CellInfo newInstance() {
        FormulaCellInfo cell = new FormulaCellInfo();
        cell.rawValue = rawValue;
        return cell;
    }

}
