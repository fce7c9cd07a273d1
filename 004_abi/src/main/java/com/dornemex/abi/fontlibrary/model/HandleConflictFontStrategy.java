/*
 * Strategies for a font whose code conflicts during import, each with an integer index.
 * valueOf(int) maps 0 to 2 back to their constants and turns any other value, including -1, into
 * NONE.
 */
package com.dornemex.abi.fontlibrary.model;

/**
 * 处理冲突字体的策略
 */
public enum HandleConflictFontStrategy {
    NONE(-1), IGNORE(0), OVERWRITE(1), RENAME(2);
    private final int index;

    HandleConflictFontStrategy(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static HandleConflictFontStrategy valueOf(int strategy) {
        switch (strategy) {
            case 0:
                return IGNORE;
            case 1:
                return OVERWRITE;
            case 2:
                return RENAME;
            default:
                return NONE;
        }
    }
}
