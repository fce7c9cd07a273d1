/*
 * Macro kinds, stored by ordinal (SQL 0, FORMULA 1, ENTITY 2) or by name, so the order of the
 * constants must stay fixed.
 */
package com.dornemex.abi.macro.model;

/**
 * 宏类型
 */
public enum MacroType {
    /**
     * SQL宏
     */
    SQL,
    /**
     * 公式宏
     */
    FORMULA,
    /**
     * 实体宏
     */
    ENTITY,
    ;

    public int toPersistent() {
        return ordinal();
    }

    /**
     * Numbers outside 0..2 throw ArrayIndexOutOfBoundsException.
     */
    public static MacroType fromPersistent(int i) {
        return MacroType.values()[i];
    }

    public static MacroType fromPersistent(String type) {
        return MacroType.valueOf(MacroType.class, type);
    }
}
