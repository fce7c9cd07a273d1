/*
 * Holds a numeric cell read from a sheet's XML: initRawValue parses the cell's original text into
 * a Double and records where the text's last dot falls, and the other overrides read that parsed
 * value. getDataTypeClassName uses the dot position and the value's range to pick Double, String
 * or Long as the cell's type, while the numeric, big-integer and long getters each convert the
 * same Double.
 */
package com.dornemex.abi.table.domain.source.file.excel07.cell;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellDataType;
import com.dornemex.abi.table.util.ExcelDataUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;

import org.apache.poi.xssf.model.SharedStringsTable;

public class NumberCellInfo extends CellInfo {
    /**
     * Null until initRawValue runs, and stays null when the original text is empty.
     */
    private Double rawValue;
    /**
     * -1表示没有小数点
     */
    private int dotIndex = -1;

    public NumberCellInfo() {
        setCellDataType(CellDataType.NUMBER);
    }

    @Override
    public Object getRawValue() {
        return rawValue;
    }

    @Override
    protected CellInfo newInstance() {
        NumberCellInfo cellInfo = new NumberCellInfo();
        // Both parsed fields are copied, so the copy reports the same type and values without
        // parsing again.
        cellInfo.rawValue = this.rawValue;
        cellInfo.dotIndex = this.dotIndex;
        return cellInfo;
    }

    @Override
    public void initRawValue(SharedStringsTable sharedStringsTable) {
        // Empty text gives a null raw value and leaves dotIndex at -1, so getDataTypeClassName
        // returns null for this cell.
        if (getCellOriginalValue().isEmpty()) {
            rawValue = null;
            return;
        }
        // Text that is not a number makes Double.valueOf throw NumberFormatException, which this
        // method does not catch.
        rawValue = Double.valueOf(getCellOriginalValue());
        // Index of the last '.', e.g. "123.45" gives 3 and "12345" gives -1.
        dotIndex = getCellOriginalValue().lastIndexOf('.');
    }

    @Override
    protected String getFormateString() {
        if (getNumFmtString() != null) {
            return ExcelDataUtil.getNumberFormateString(rawValue, getNumFmtIndex(), getNumFmtString());
        }
        return getCellOriginalValue();
    }

    @Override
    public String getDataTypeClassName() {
        if (rawValue == null) {
            return null;
        }
        // With a dot, a dot at index 16 or less counts as Double and a later one as String; e.g.
        // "3.14" has its dot at 1 and gives Double.
        if (dotIndex != -1) {
            return dotIndex <= 16 ? Double.class.getName() : String.class.getName();
        }
        // Without a dot, values outside the long range are typed as String and the rest as Long.
        if (rawValue > Long.MAX_VALUE || rawValue < Long.MIN_VALUE) {
            return String.class.getName();
        }
        return Long.class.getName();
    }

    @Override
    protected BigDecimal getNumericValue() throws ParseException {
        BigDecimal numeric = BigDecimal.valueOf(rawValue);
        // Scales of 15 or less pass unchanged; deeper ones are rounded half-up to 15 decimal
        // places.
        if (numeric.scale() > 15) {
            //精度最多15位
            numeric = numeric.setScale(15, RoundingMode.HALF_UP);
        }
        return numeric;
    }

    @Override
    protected BigDecimal getBigInt() throws ParseException {
        // longValue truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3; a non-null raw
        // value is required.
        return BigDecimal.valueOf(rawValue.longValue());
    }

    @Override
    protected Long getLongValue() throws ParseException {
        return rawValue.longValue();
    }
}
