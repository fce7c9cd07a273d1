/*
 * Mutable holder of options for filtering groups: a user id, a system id, a preset flag, a
 * directory grouping mode, and flags for hiding and sorting. It contains no logic, so each getter
 * returns exactly what its setter stored. The boolean fields default to false and the grouping
 * mode defaults to null until set.
 */
package com.dornemex.abi.workbench.model;

public class GroupEntityFilter {

    private String userId;
    private boolean isPreset;
    private String systemId;
    /**
     * by_publisher/by_directory
     */
    private DirectoryGroupType dirGroupLevel;

    /**
     * 过滤隐藏目录和图表
     */
    private boolean filterHidden;
    /**
     * 是否需要排序
     */
    private boolean needSort;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isPreset() {
        return isPreset;
    }

    public void setPreset(boolean preset) {
        isPreset = preset;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public DirectoryGroupType getDirGroupLevel() {
        return dirGroupLevel;
    }

    public void setDirGroupLevel(DirectoryGroupType dirGroupLevel) {
        this.dirGroupLevel = dirGroupLevel;
    }

    public boolean isFilterHidden() {
        return filterHidden;
    }

    public void setFilterHidden(boolean filterHidden) {
        this.filterHidden = filterHidden;
    }

    public boolean isNeedSort() {
        return needSort;
    }

    public void setNeedSort(boolean needSort) {
        this.needSort = needSort;
    }

    /**
     * WorkbenchPublishOrder.MenuType.getMenuType parses grouping strings with valueOf against
     * these exact constant names. Renaming one would make strings such as "by_directory" fail to
     * parse.
     */
    public enum DirectoryGroupType{
        by_publisher,
        by_directory
    }
}
