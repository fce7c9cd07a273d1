/*
 * Holds the summary of one data table as a mutable bean of a name, a display name, a parent name
 * and a list of fields. Nothing is checked in the setters, so every member, the field list
 * included, stays null until it is set.
 */
package com.dornemex.abi.newdashboard.model;

import java.util.List;

/**
 * 数据表的简要信息：名称、显示名、父表名（无父表时为 null）及其字段
 */
public class MetaTableInfo {

    private String name;
    private String displayName;
    private String parentName;
    private List<MetaFieldInfo> fields;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    /**
     * Hands back the stored list itself and not a copy, so changes made through it change this
     * object.
     */
    public List<MetaFieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<MetaFieldInfo> fields) {
        this.fields = fields;
    }
}
