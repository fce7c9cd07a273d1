/*
 * Maps storage engine string codes to constants with fixed display names, and fromCode returns
 * null for a null or unknown code, so "1" resolves to STAR_ROCKS and "2" to null.
 */
package com.dornemex.abi.table.model;

public enum StorageDBType {

    DUCKDB("0", "DuckDB"),

    STAR_ROCKS("1", "StarRocks");

    StorageDBType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    private final String code;

    private final String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static StorageDBType fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (StorageDBType type : StorageDBType.values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }

        return null;
    }
}
