/*
 * of picks a constant by an exact, case-sensitive match between the attribute and the flag.
 */
package com.dornemex.abi.data.domain.source.file.excel07.cell;

/**
 * 单元格数据类型，对应sheet中c元素的t属性
 */
public enum CellDataType {

    BOOL("b"),
    FORMULA("str"),
    NUMBER("n"),
    INLINESTR("inlineStr"),
    SSTINDEX("s"),
    /**
     * DATE and NULL have no flag, so of never returns DATE, and it returns NULL only as the
     * fallback for unmatched values.
     */
    DATE(null),
    NULL(null);

    private final String flag;

    CellDataType(String flag) {
        this.flag = flag;
    }

    /**
     * t属性缺省时为数字，未知的类型（如错误值e）为空
     */
    public static CellDataType of(String t) {
        if (t == null || t.isEmpty()) {
            return NUMBER;
        }
        for (CellDataType type : values()) {
            if (t.equals(type.flag)) {
                return type;
            }
        }
        return NULL;
    }
}
