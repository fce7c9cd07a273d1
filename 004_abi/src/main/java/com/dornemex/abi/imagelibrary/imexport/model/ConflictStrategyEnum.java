/*
 * Names three strategies for import conflicts, each with a fixed integer code from 0 to 2,
 * returned by value().
 */
package com.dornemex.abi.imagelibrary.imexport.model;

public enum  ConflictStrategyEnum {
    /**
     * 忽略冲突
     */
    IGNORE(0),

    /**
     * 覆盖已有
     */
    OVERWRITE(1),

    /**
     * 重命名导入
     */
    RENAME(2);

    private int value;

    ConflictStrategyEnum(int type) {
        this.value = type;
    }

    public int value() {
        return value;
    }
}
