/*
 * Cell with no value. Every read returns null, and initRawValue ignores the cell text.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import com.dornemex.abi.datasource.meta.DataType;

import java.text.ParseException;

import org.apache.poi.xssf.model.SharedStringsTable;

public class EmptyCellInfo extends CellInfo {

    public EmptyCellInfo() {
        this.setCellDataType(CellDataType.NULL);
    }

    @Override
    public Object getRawValue() {
        return null;
    }

    @Override
    public String getDataTypeClassName() {
        return null;
    }

    @Override
    public void initRawValue(SharedStringsTable sst) {
        //pass
    }

    /**
     * Overridden so that every requested DataType returns null without going through the base
     * dispatch.
     */
    @Override
    public Object getCellValue(DataType type) throws ParseException {
        return null;
    }

    @Override
    protected CellInfo newInstance() {
        return new EmptyCellInfo();
    }
}
