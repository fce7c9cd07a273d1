/*
 * Lists group, theme and schema as one flat row of six strings. A group with several themes, or a
 * theme with several schemas, therefore repeats its ids and names on each row. SubjectGroupDTO
 * holds the same data as a tree.
 */
package com.dornemex.abi.subject.model;

/**
 * One row of a theme group, theme and (optional) schema listing.
 */
public class SubjectDetailVO {
    private String themeGroupId;
    private String themeGroupName;
    private String themeId;
    private String themeName;
    /**
     * The schema pair stays null on a row that has no schema.
     */
    private String schemaId;
    private String schemaName;

    public String getThemeGroupId() {
        return themeGroupId;
    }

    public void setThemeGroupId(String themeGroupId) {
        this.themeGroupId = themeGroupId;
    }

    public String getThemeGroupName() {
        return themeGroupName;
    }

    public void setThemeGroupName(String themeGroupName) {
        this.themeGroupName = themeGroupName;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }
}
