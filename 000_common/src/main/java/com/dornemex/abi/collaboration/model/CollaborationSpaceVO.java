/*
 * The view of a collaboration space: its type as an enum, its creation time both as a Date and as
 * formatted text, plus the user's role in it and whether it is the user's default space. toPO
 * turns it back into the stored form.
 */
package com.dornemex.abi.collaboration.model;

import java.util.Date;

/**
 * 协作空间
 */
public class CollaborationSpaceVO {

    private String id;
    private String name;
    private String description;
    private SpaceType spaceType;
    private String creatorId;
    private Date createTime;
    private String formatCreateTime;
    /**
     * Not part of the stored row; toPO drops it, as it does the default flag.
     */
    private CollaborationRoleType collaborationRoleType;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(SpaceType spaceType) {
        this.spaceType = spaceType;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getFormatCreateTime() {
        return formatCreateTime;
    }

    public void setFormatCreateTime(String formatCreateTime) {
        this.formatCreateTime = formatCreateTime;
    }

    public CollaborationRoleType getCollaborationRoleType() {
        return collaborationRoleType;
    }

    public void setCollaborationRoleType(CollaborationRoleType collaborationRoleType) {
        this.collaborationRoleType = collaborationRoleType;
    }

    /**
     * 是否为用户的默认空间
     */
    private boolean defaultSpace;

    /**
     * The accessors are named isDefault and setDefault, not after the field, so JavaBeans tools
     * see a property named default.
     */
    public boolean isDefault() {
        return defaultSpace;
    }

    public void setDefault(boolean defaultSpace) {
        this.defaultSpace = defaultSpace;
    }

    public CollaborationSpacePO toPO() {
        CollaborationSpacePO po = new CollaborationSpacePO();
        po.setId(id);
        po.setName(name);
        po.setDescription(description);
        // A null type leaves the PO's int at 0 instead of failing.
        if (spaceType != null) {
            po.setSpaceType(spaceType.getValue());
        }
        po.setCreatorId(creatorId);
        // formatCreateTime is not copied back because the PO keeps only the Date, and the modifier
        // fields stay unset.
        po.setCreateTime(createTime);
        return po;
    }
}
