/*
 * Each source constant carries a fixed integer code. fromCode finds a constant by scanning values
 * for a matching code. The persisted form is the name, which is read back with valueOf.
 */
package com.dornemex.abi.workbench.model;

/**
 * @Description: 表格表示的原始图表的来源
 */
public enum RefPathType {


    appMenu(1),
    cardLibrary(2),
    qingCenter(3),
    metricLibrary(4),
    workbench(5);

    private int code;

    RefPathType(int code) {
        this.code = code;
    }

    public String toPersistence() {
        return this.name();
    }

    public int getCode() {
        return code;
    }

    /**
     * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
     * null.
     */
    public static RefPathType fromPersistence(String name) {
        return valueOf(name);
    }

    public static RefPathType fromCode(int code) {
        for (RefPathType refPathType : values()) {
            if (refPathType.code == code) {
                return refPathType;
            }
        }
        // An unmatched code such as 0 or 6 returns null instead of throwing, and
        // MenuType.getMenuType checks for that null.
        return null;
    }

}
