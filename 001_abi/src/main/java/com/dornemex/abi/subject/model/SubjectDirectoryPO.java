/*
 * Holds one stored subject folder as a plain bean and converts it to the SubjectDirectoryVO the
 * client sees, whose dates are text. toVO copies the id, name, space and parent unchanged and
 * turns the two times into text. Creator and modifier ids are not carried into the VO.
 */
package com.dornemex.abi.subject.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 主题目录（T_ABI_SUBJECT_DIRECTORY 一行）；顶层目录的 parentId 为 ""
 */
public class SubjectDirectoryPO {

    private String id;
    private String name;
    private String spaceId;
    private String parentId;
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

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public SubjectDirectoryVO toVO() {
        // A new SimpleDateFormat on each call, because the class is not thread-safe and one shared
        // instance could mix up dates across threads. It uses the JVM's default time zone, so the
        // same row can render differently on servers set to different zones.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SubjectDirectoryVO vo = new SubjectDirectoryVO();
        vo.setId(id);
        vo.setName(name);
        vo.setSpaceId(spaceId);
        vo.setParentId(parentId);
        // A null time leaves the VO's date string null instead of formatting it; a set time
        // becomes text of the fixed form year-month-day hour:minute:second.
        if (createTime != null) {
            vo.setCreateDate(dateFormat.format(createTime));
        }
        if (modifiedTime != null) {
            vo.setModifyDate(dateFormat.format(modifiedTime));
        }
        return vo;
    }
}
