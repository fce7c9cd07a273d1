/*
 * Plain holder for a name and the display name shown for it, with no checks on either.
 */
package com.dornemex.abi.data.model.vo;

/**
 * 名称与显示名，如多维数据源的目录、架构。
 */
public class NameVO {

    private String name;
    private String displayName;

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
}
