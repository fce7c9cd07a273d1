/*
 * Storage kinds for a font file path, each with a fixed integer index kept in
 * FontResourcePo.pathType and the package XML. convert maps an index back to its constant and
 * returns null for anything outside 0 to 3.
 */
package com.dornemex.abi.fontlibrary.model;

/**
 * 字体路径类型
 */
public enum FontPathTypeEnum {
    QING(0),

    /**
     * 本地文件
     */
    LOCAL(1),

    /**
     * 其他
     */
    OTHER(2),

    /**
     * 预置字体
     */
    PRESET(3);

    final int index;

    private FontPathTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public static FontPathTypeEnum convert(int index) {
        switch (index) {
            case 0:
                return QING;
            case 1:
                return LOCAL;
            case 2:
                return OTHER;
            case 3:
                return PRESET;
            default:
                return null;
        }
    }
}
