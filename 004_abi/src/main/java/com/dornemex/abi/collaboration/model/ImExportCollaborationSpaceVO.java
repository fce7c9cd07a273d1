/*
 * Describes one collaboration space in an import or export list: its ID and name, the chosen
 * strategy as a name string, and two flags for whether the current user created it or holds admin
 * permission.
 */
package com.dornemex.abi.collaboration.model;

/**
 * 导入导出时的协作空间条目，strategy 为 ImportStrategyType 的名称
 */
public class ImExportCollaborationSpaceVO {

    private String spaceId;
    private String spaceName;
    /**
     * Kept as a plain string and not validated here, so any text can be stored. Both boolean flags
     * below default to false.
     */
    private String strategy;
    private boolean creator;
    private boolean hasAdminPermission;

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public boolean isCreator() {
        return creator;
    }

    public void setCreator(boolean creator) {
        this.creator = creator;
    }

    public boolean isHasAdminPermission() {
        return hasAdminPermission;
    }

    public void setHasAdminPermission(boolean hasAdminPermission) {
        this.hasAdminPermission = hasAdminPermission;
    }
}
