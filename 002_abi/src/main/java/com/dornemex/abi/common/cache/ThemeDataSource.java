/*
 * A multi-file data source identified by a theme id. getBoxId returns that theme id as the box id,
 * and it is null until setThemeId is called.
 */
package com.dornemex.abi.common.cache;

/**
 * 数据主题的数据源：主题的box模型和各实体的qs数据文件。
 */
public class ThemeDataSource extends MultiFileDataSource {
    private static final long serialVersionUID = 3264409517936214806L;
    private String themeId;

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    @Override
    public String getBoxId() {
        return themeId;
    }
}
