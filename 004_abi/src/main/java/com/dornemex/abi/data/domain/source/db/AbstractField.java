/*
 * Holds a table field's name and an optional display name for subclasses to extend.
 */
package com.dornemex.abi.data.domain.source.db;

/**
 * 数据库表字段的基类：字段名与显示名
 */
public abstract class AbstractField {

    private String name;

    private String displayName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to the name when no display name was set.
     */
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    /**
     * Setting null brings back the fallback to the name.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
