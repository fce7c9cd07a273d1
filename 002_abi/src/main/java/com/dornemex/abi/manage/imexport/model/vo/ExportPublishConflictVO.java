/*
 * Plain holder for one publish that clashes with an existing publish during import: the owning
 * theme's name and type, and the publish position that collides. Every accessor only reads or
 * writes its field.
 */
package com.dornemex.abi.manage.imexport.model.vo;

/**
 * 导入时与已有发布冲突的发布：所属主题和冲突的发布位置
 */
public class ExportPublishConflictVO {
    private String themeName;
    private String themeType;
    private String publishPath;

    public String getThemeName() {
        return themeName;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }

    public String getPublishPath() {
        return publishPath;
    }

    public void setPublishPath(String publishPath) {
        this.publishPath = publishPath;
    }
}
