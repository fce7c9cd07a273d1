/*
 * Holds one subject row as plain fields and turns it into a SubjectVO for display. toVO copies the
 * id, directory, name, description and space, and formats the two timestamps as text; the creator
 * and modifier ids are not carried into the VO.
 */
package com.dornemex.abi.subject.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 主题（T_ABI_SUBJECT 的一行）
 */
public class SubjectPO {

    private String id;
    private String subjectDirectoryId;
    private String name;
    private String description;
    private String spaceId;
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

    public String getSubjectDirectoryId() {
        return subjectDirectoryId;
    }

    public void setSubjectDirectoryId(String subjectDirectoryId) {
        this.subjectDirectoryId = subjectDirectoryId;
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

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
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

    /**
     * 时间按 "yyyy-MM-dd HH:mm:ss" 格式化，与按查询结果直接构造的 SubjectVO 相同
     */
    public SubjectVO toVO() {
        // A new formatter per call keeps it unshared, since SimpleDateFormat keeps mutable state
        // while formatting; it uses the JVM's default zone, so one Date can print differently on
        // servers in different zones.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SubjectVO vo = new SubjectVO();
        vo.setId(id);
        vo.setSubjectDirectoryId(subjectDirectoryId);
        vo.setName(name);
        vo.setDescription(description);
        vo.setSpaceId(spaceId);
        // A null time leaves the VO date unset rather than empty text; the pattern pads every
        // field with zeros on a 24-hour clock, so hour 15 prints as 15, not 03.
        if (createTime != null) {
            vo.setCreateDate(dateFormat.format(createTime));
        }
        if (modifiedTime != null) {
            vo.setModifyDate(dateFormat.format(modifiedTime));
        }
        return vo;
    }
}
