/*
 * Holds one user or role that a permission label is shared with, linked to its label through
 * permLabelId.
 */
package com.dornemex.abi.publish.model;

/**
 * 权限标签的共享对象（用户或角色）
 */
public class PermissionLabelTarget {

    private String id;
    private String permLabelId;
    private String targetId;
    /**
     * A primitive int, so a type that was never set reads as 0. Which value means a user and which
     * a role is not defined here.
     */
    private int targetType;
    /**
     * A display name held next to targetId; nothing in this class derives it from the id.
     */
    private String targetName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPermLabelId() {
        return permLabelId;
    }

    public void setPermLabelId(String permLabelId) {
        this.permLabelId = permLabelId;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }
}
