/*
 * Base for one parsed spreadsheet cell: its one-based position, number format, original XML text
 * and data type. getCellValue maps a requested DataType to a protected converter. The default
 * converters throw a ParseException that names the column and row, so each subclass overrides only
 * the conversions it supports. Copies are built from newInstance, which carries the subclass
 * value, plus copyBase, which carries the shared fields.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import com.dornemex.abi.datasource.meta.DataType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;

import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.model.SharedStringsTable;

public abstract class CellInfo {

    /**
     * One-based when set through setCellAddress; createCopy without location leaves both at 0.
     */
    private int col;
    private int row;
    //单元格样式格式化的索引
    private int numFmtIndex;
    //单元格样式格式化字符串,对应numFmtIndex
    private String numFmtString;
    //单元格原始字符串（解析的是xml文档<c>标签之内的字符串）
    private String cellOriginalValue = "";
    //单元格数据类型
    private CellDataType cellDataType;

    /**
     * The default null makes getStringValue and getCellValue return null before any converter
     * runs.
     */
    public Object getRawValue() {
        return null;
    }

    public abstract String getDataTypeClassName();

    /**
     * Reads getCellOriginalValue, so setOriginalValue must be called first.
     */
    public abstract void initRawValue(SharedStringsTable sst);

    public String getCellOriginalValue() {
        return cellOriginalValue;
    }

    public void setOriginalValue(String cellValue) {
        this.cellOriginalValue = cellValue;
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public void setCellAddress(String cellAddress) {
        // CellReference returns zero-based indices, so 1 is added to each; "C5" becomes col 3, row
        // 5.
        CellReference cellReference = new CellReference(cellAddress);
        this.col = cellReference.getCol() + 1;
        this.row = cellReference.getRow() + 1;
    }

    /**
     * Stores the values as given, with no offset; CellFactory passes in values already taken from
     * getRow and getCol.
     */
    public void setLocation(int rowNum, int colNum) {
        this.col = colNum;
        this.row = rowNum;
    }

    public CellDataType getCellDataType() {
        return cellDataType;
    }

    /**
     * Only cell classes set the type.
     */
    protected void setCellDataType(CellDataType cellDataType) {
        this.cellDataType = cellDataType;
    }

    public int getNumFmtIndex() {
        return numFmtIndex;
    }

    public void setNumFmtIndex(int numFmtIndex) {
        this.numFmtIndex = numFmtIndex;
    }

    public String getNumFmtString() {
        return numFmtString;
    }

    public void setNumFmtString(String numFmtString) {
        this.numFmtString = numFmtString;
    }

    protected abstract CellInfo newInstance();

    /**
     * When copyLocation is false, row and col keep the new instance's default of 0.
     */
    public CellInfo createCopy(boolean copyLocation) {
        CellInfo copy = newInstance();
        copyBase(copy, copyLocation);
        return copy;
    }

    /**
     * Copies the shared fields, including cellDataType, which overrides whatever type the target's
     * constructor set.
     */
    protected void copyBase(CellInfo target, boolean copyLocation) {
        if (copyLocation) {
            target.row = this.row;
            target.col = this.col;
        }

        target.cellDataType = this.cellDataType;
        target.numFmtIndex = this.numFmtIndex;
        target.numFmtString = this.numFmtString;
        target.cellOriginalValue = this.cellOriginalValue;
    }

    protected String getFormateString() {
        return null;
    }

    /**
     * A null raw value yields null here, so subclasses never format a missing value.
     */
    public String getStringValue() {
        if (this.getRawValue() == null) {
            return null;
        }
        return getFormateString();
    }

    protected BigDecimal getNumericValue() throws ParseException {
        // Each default converter reports -1 as the error offset and names the cell by column and
        // row.
        throw new ParseException("value cannot be convert to number.col:" + this.getCol() + ",row:" + this.getRow(),
                                 -1);
    }

    protected Long getLongValue() throws ParseException {
        throw new ParseException("value cannot be convert to long.col:" + this.getCol() + ",row:" + this.getRow(), -1);
    }

    protected BigDecimal getBigInt() throws ParseException {
        throw new ParseException("value cannot be convert to number.col:" + this.getCol() + ",row:" + this.getRow(),
                                 -1);
    }

    protected Calendar getDateValue() throws ParseException {
        throw new ParseException("value cannot be convert to date.col:" + this.getCol() + ",row:" + this.getRow(), -1);
    }

    protected Boolean getBooleanValue() throws ParseException {
        throw new ParseException("value cannot be convert to boolean.col:" + this.getCol() + ",row:" + this.getRow(),
                                 -1);
    }

    /**
     * DATETIME and DATE both return a Calendar. A type with no case returns null, and the null raw
     * value check runs before any converter is reached.
     */
    public Object getCellValue(DataType type) throws ParseException {
        if (this.getRawValue() == null) {
            return null;
        }

        switch (type) {
            case STRING:
                return getFormateString();
            case NUMBER:
                return getNumericValue();
            case INT:
                return getBigInt();
            case DATETIME:
            case DATE:
                return getDateValue();
            case BOOLEAN:
                return getBooleanValue();
            default:
                return null;
        }
    }

}
