/*
 * Describes one font to import: its code, its display name and the index of a strategy for
 * handling conflicts.
 */
package com.dornemex.abi.fontlibrary.model;

/**
 * 导入的字体，handleStrategy 为同名时的处理方式（HandleConflictFontStrategy 的 index）
 */
public class ImportFontVo {

    private String code;
    private String displayName;
    /**
     * Defaults to the index of HandleConflictFontStrategy.NONE, so both constructors start with
     * that strategy unless setHandleStrategy changes it.
     */
    private int handleStrategy = HandleConflictFontStrategy.NONE.getIndex();

    public ImportFontVo() {
    }

    /**
     * Sets only the code and the name; the strategy keeps its default.
     */
    public ImportFontVo(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getHandleStrategy() {
        return handleStrategy;
    }

    public void setHandleStrategy(int handleStrategy) {
        this.handleStrategy = handleStrategy;
    }
}
