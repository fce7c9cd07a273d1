/*
 * Holds a member value as text together with the name of its ExecutableValue.DataType, so the type
 * survives a round trip. create classifies a Java object into a type and a canonical text. equals
 * and hashCode use both parts. isEqualTo also accepts a map with "value" and "dataType" keys, for
 * comparison against parsed forms.
 */
package com.dornemex.abi.core.model.exhibition.common;

import com.dornemex.abi.core.model.analysis.common.ExecutableValue;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * 非字符串的成员值：文本形式的值及其类型（ExecutableValue.DataType的名称），以便往返时保留类型
 */
public class NonstringValue extends AbstractComparableObject {

    /**
     * Heap estimate: an object header plus two references, aligned by OccupyByte.
     */
    public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE * 2);

    private String value;
    private String dataType;

    public NonstringValue() {
    }

    public NonstringValue(String value, String dataType) {
        this.value = value;
        this.dataType = dataType;
    }

    public static NonstringValue create(Object value) {
        ExecutableValue.DataType type;
        String text;
        if (value == null) {
            type = ExecutableValue.DataType.Null;
            text = null;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            type = ExecutableValue.DataType.Int;
            text = value.toString();
        } else if (value instanceof BigDecimal) {
            type = ExecutableValue.DataType.Num;
            text = ((BigDecimal) value).toPlainString();
        } else if (value instanceof Long || value instanceof BigInteger) {
            type = ExecutableValue.DataType.Num;
            text = value.toString();
        } else if ((value instanceof Double || value instanceof Float)
                && (Double.isNaN(((Number) value).doubleValue()) || Double.isInfinite(((Number) value).doubleValue()))) {
            type = ExecutableValue.DataType.Str;
            text = value.toString();
        } else if (value instanceof Number) {
            type = ExecutableValue.DataType.Num;
            // Going through toString gives the short decimal form rather than the exact binary
            // value: 0.1d becomes "0.1", and 1.0E10 becomes "10000000000".
            text = new BigDecimal(value.toString()).toPlainString();
        } else if (value instanceof Calendar) {
            type = ExecutableValue.DataType.Date;
            // Both date kinds are stored as epoch milliseconds, so a Calendar and a Date for the
            // same instant give equal values.
            text = String.valueOf(((Calendar) value).getTimeInMillis());
        } else if (value instanceof Date) {
            type = ExecutableValue.DataType.Date;
            text = String.valueOf(((Date) value).getTime());
        } else {
            // Any other object, a String or Boolean included, is typed Str with its toString text.
            type = ExecutableValue.DataType.Str;
            text = value.toString();
        }
        return new NonstringValue(text, type.name());
    }

    public String getValue() {
        return value;
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public int hashCode() {
        int c = value == null ? 0 : value.hashCode();
        return c * 31 + (dataType == null ? 0 : dataType.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NonstringValue) {
            NonstringValue other = (NonstringValue) obj;
            return isEquals(value, other.value) && isEquals(dataType, other.dataType);
        }
        return false;
    }

    @Override
    public boolean isEqualTo(Object obj) {
        if (obj instanceof NonstringValue) {
            return equals(obj);
        } else if (obj instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) obj;
            // Map entries are compared through isEqualEachOther, so the map must hold the same
            // strings; an Integer 5 under "value" does not equal "5".
            return isEqualEachOther(value, m.get("value")) && isEqualEachOther(dataType, m.get("dataType"));
        }
        return false;
    }
}
