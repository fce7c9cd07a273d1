/*
 * Plain holder for one analysis center node, either a group or a menu item. It stores the node's
 * parent link, related id, space, ordering path and preset flag, with only getters and setters.
 */
package com.dornemex.abi.publish.target.analysiscenter.model;

/**
 * 分析中心的节点（分组或菜单）：orderPath 为排序用的路径，relationId 为关联的发布或分组
 */
public class AbstractQingCenterVO {

    private String id;
    private String name;
    private String parentId;
    /**
     * Per the class comment, this points to the linked publish or group; nothing here checks which
     * one it is.
     */
    private String relationId;
    private String spaceId;
    /**
     * Stored as given; nothing in this class builds or compares ordering paths.
     */
    private String orderPath;
    /**
     * A primitive boolean, so a node that was never marked reads as not preset.
     */
    private boolean preset;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getOrderPath() {
        return orderPath;
    }

    public void setOrderPath(String orderPath) {
        this.orderPath = orderPath;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }
}
