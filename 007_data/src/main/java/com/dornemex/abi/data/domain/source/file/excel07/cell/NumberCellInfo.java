/*
 * Holds a numeric cell. initRawValue parses the cell's original text into a Double and records
 * where its last decimal point sits, and the other methods derive display text, a Java type name
 * and numeric values from that pair. The type name reported here is what ColumnTypeHandler gathers
 * per column to choose Double, Long or String. newInstance carries both fields over, so a copy
 * reports the same type and values.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

import com.dornemex.abi.data.util.ExcelDataUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;

import org.apache.poi.xssf.model.SharedStringsTable;

/**
 * 数字单元格
 *
 */
public class NumberCellInfo extends CellInfo {
    /**
     * 保存原始数据类型
     */
    private Double rawValue;
    /**
     * 存放小数点在原始数据中的位置
     */
    private int dotIndex = -1;

    public NumberCellInfo() {
        this.setCellDataType(CellDataType.NUMBER);
    }

    @Override
    public Object getRawValue() {
        return rawValue;
    }

    @Override
    protected CellInfo newInstance() {
        NumberCellInfo cellInfo = new NumberCellInfo();
        cellInfo.rawValue = this.rawValue;
        cellInfo.dotIndex = this.dotIndex;
        return cellInfo;
    }

    @Override
    public void initRawValue(SharedStringsTable sharedStringsTable) {
        // Empty text leaves rawValue null, so getDataTypeClassName returns null and the cell adds
        // no type for its column. Non-numeric text makes Double.valueOf throw
        // NumberFormatException, which is not caught here.
        if (getCellOriginalValue().isEmpty()) {
            rawValue = null;
            return;
        }
        rawValue = Double.valueOf(getCellOriginalValue());
        // dotIndex counts the characters before the point in the original text, e.g. "123.45"
        // gives 3, while "12345" leaves it at -1.
        dotIndex = getCellOriginalValue().lastIndexOf('.');
    }

    @Override
    protected String getFormateString() {
        // Without a number format string the cell shows its original text unchanged.
        if (this.getNumFmtString() != null) {
            return ExcelDataUtil.getNumberFormateString(rawValue, getNumFmtIndex(), getNumFmtString());
        }
        return getCellOriginalValue();
    }

    @Override
    public String getDataTypeClassName() {
        if (rawValue == null) {
            return null;
        }
        // The point's position stands for the number of integer digits: "3.14" (index 1) reports
        // Double, while "12345678901234567.5" (index 17) reports String.
        if (dotIndex != -1) {
            // 有小数点
            return dotIndex <= 16 ? "java.lang.Double" : "java.lang.String";
        }
        // 无小数点
        if (rawValue > Long.MAX_VALUE || rawValue < Long.MIN_VALUE) {
            // long 值越界
            return "java.lang.String";
        }
        return "java.lang.Long";
    }

    /**
     * 返回JavaDouble对应的double值，超过15位的按15位处理
     *
     * @throws ParseException
     */
    @Override
    protected BigDecimal getNumericValue() throws ParseException {
        // BigDecimal.valueOf goes through the double's shortest decimal form; e.g.
        // 0.12345678901234567 has scale 17 and is rounded half-up to 15 places.
        BigDecimal bigDecimal = BigDecimal.valueOf(rawValue);
        if (bigDecimal.scale() > 15) {
            bigDecimal = bigDecimal.setScale(15, RoundingMode.HALF_UP);
        }
        return bigDecimal;
    }

    @Override
    protected BigDecimal getBigInt() throws ParseException {
        // longValue truncates toward zero, so 12.9 yields 12 and -12.9 yields -12.
        return BigDecimal.valueOf(rawValue.longValue());
    }

    @Override
    protected Long getLongValue() throws ParseException {
        return rawValue.longValue();
    }

}
