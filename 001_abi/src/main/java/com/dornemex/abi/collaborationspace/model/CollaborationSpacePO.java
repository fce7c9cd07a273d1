/*
 * Persistent form of a collaboration space: its name, type string, description, and who created
 * and last modified it, and when. toVO builds a CollaborationSpaceVO, parsing the type into
 * SpaceType and adding a formatted creation time.
 */
package com.dornemex.abi.collaborationspace.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 协作空间（T_ABI_COLLABORATION_SPACE 一行），spaceType 为 SpaceType 的值
 */
public class CollaborationSpacePO {

    private String id;
    private String name;
    private String spaceType;
    private String description;
    private String creatorId;
    private Date createTime;
    private String modifierId;
    private Date modifiedTime;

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

    public String getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(String spaceType) {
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

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public CollaborationSpaceVO toVO() {
        // Copies only the id, name, type, description, creator and creation time. modifierId and
        // modifiedTime do not reach the VO.
        CollaborationSpaceVO vo = new CollaborationSpaceVO();
        vo.setId(id);
        vo.setName(name);
        // A null type stays null rather than being parsed.
        vo.setSpaceType(spaceType == null ? null : SpaceType.convertFromValue(spaceType));
        vo.setDescription(description);
        vo.setCreatorId(creatorId);
        vo.setCreateTime(createTime);
        if (createTime != null) {
            // A new SimpleDateFormat is made per call and uses the JVM's default time zone and a
            // 24-hour clock. Every part is zero-padded, so the text is always 19 characters long,
            // and a null createTime leaves formatCreateTime unset.
            vo.setFormatCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createTime));
        }
        return vo;
    }
}
