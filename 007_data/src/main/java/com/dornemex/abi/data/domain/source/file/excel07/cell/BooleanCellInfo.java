/*
 * Cell for an Excel boolean value. initRawValue turns the first character of the cell text into
 * true or false, and the numeric conversions map that value to 1 or 0.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import java.math.BigDecimal;
import java.text.ParseException;

import org.apache.poi.xssf.model.SharedStringsTable;

public class BooleanCellInfo extends CellInfo {

    private Boolean rawValue;

    public BooleanCellInfo() {
        this.setCellDataType(CellDataType.BOOL);
    }

    @Override
    public String getDataTypeClassName() {
        return "java.lang.Boolean";
    }

    @Override
    public void initRawValue(SharedStringsTable sst) {
        // Only the first character is checked: '0' is false and any other character is true. An
        // empty original value makes charAt(0) throw.
        char ch = this.getCellOriginalValue().charAt(0);
        this.rawValue = ch == '0' ? Boolean.FALSE : Boolean.TRUE;
    }

    @Override
    protected String getFormateString() {
        // Produces "true" or "false"; called through getStringValue only after the null check on
        // the raw value.
        return rawValue.toString();
    }

    @Override
    protected CellInfo newInstance() {
        BooleanCellInfo cell = new BooleanCellInfo();
        // The copy gets the same Boolean value; copyBase then fills in the shared fields.
        cell.rawValue = rawValue;
        return cell;
    }

    @Override
    public Object getRawValue() {
        return rawValue;
    }

    @Override
    protected Boolean getBooleanValue() throws ParseException {
        return rawValue;
    }

    @Override
    protected BigDecimal getBigInt() throws ParseException {
        return rawValue.booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    @Override
    protected BigDecimal getNumericValue() throws ParseException {
        return rawValue.booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
    }

    @Override
    protected Long getLongValue() throws ParseException {
        return rawValue.booleanValue() ? Long.valueOf(1L) : Long.valueOf(0L);
    }

}
