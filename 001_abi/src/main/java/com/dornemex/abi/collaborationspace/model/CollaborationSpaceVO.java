/*
 * Carries a collaboration space between layers as a mutable bean and converts it to its stored
 * form. toPO copies the id, name, description, creator and create time, and turns the space type
 * enum into its stored value. The role type, the formatted time and the default flag stay on the
 * view object only.
 */
package com.dornemex.abi.collaborationspace.model;

import java.util.Date;

/**
 * 协作空间
 */
public class CollaborationSpaceVO {

    private String id;
    private String name;
    private SpaceType spaceType;
    private String description;
    private String creatorId;
    private Date createTime;
    /**
     * Text form of createTime for display; it is set on its own and is never derived from
     * createTime in this class.
     */
    private String formatCreateTime;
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

    public SpaceType getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(SpaceType spaceType) {
        this.spaceType = spaceType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
     * The getter is isDefault and the setter is setDefault, so JavaBeans introspection sees a
     * boolean property named default.
     */
    private boolean isDefault;

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public CollaborationSpacePO toPO() {
        CollaborationSpacePO po = new CollaborationSpacePO();
        po.setId(id);
        po.setName(name);
        // A null spaceType stays null in the PO instead of failing on getValue(), so a partly
        // filled view can still be converted.
        po.setSpaceType(spaceType == null ? null : spaceType.getValue());
        po.setDescription(description);
        po.setCreatorId(creatorId);
        po.setCreateTime(createTime);
        return po;
    }
}
