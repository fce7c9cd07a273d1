/*
 * Lists the field types with fixed indexes and reads a type back from its stored name or index.
 */
package com.dornemex.abi.datasource.meta;

/**
 * The type of a field's values in a data source. The index orders the types in the conversion and
 * join tables of the callers: boolean, int, number, date, datetime, string.
 */
public enum DataType {

    BOOLEAN(0), INT(1), NUMBER(2), DATE(3), DATETIME(4), STRING(5);

    private final int index;

    DataType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The type of a stored form: the constant's name (any case) or its index.
     *
     * @throws IllegalArgumentException for any other text
     */
    public static DataType read(String text) {
        if (text == null) {
            // Null text throws rather than falling back to a default.
            throw new IllegalArgumentException("no data type");
        }
        String value = text.trim();
        for (DataType type : values()) {
            // The trimmed text must match the name in any case or the index exactly: " int " and
            // "1" give INT, while "01" fails.
            if (type.name().equalsIgnoreCase(value) || String.valueOf(type.index).equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown data type: " + text);
    }
}
