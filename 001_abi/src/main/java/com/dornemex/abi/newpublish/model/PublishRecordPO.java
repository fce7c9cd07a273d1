/*
 * Mirrors one stored publish record field for field as a plain bean, so it can be filled from a
 * row and written back. Times are java.util.Date, while PublishRecordVO uses java.sql.Timestamp,
 * so moving values between the two goes through whatever maps them. The PO has no sourceId or
 * sourceType; those exist only on the VO.
 */
package com.dornemex.abi.newpublish.model;

import java.util.Date;

/**
 * 发布记录（t_abi_publish_record 一行）：一个发布到某个目标（门户、应用菜单）的一条记录
 */
public class PublishRecordPO {

    private String id;
    /**
     * Shared key of the publish this record belongs to; several records can carry the same value,
     * so it is not unique here.
     */
    private String publishId;
    private String name;
    /**
     * Target kind as a string code; the test pairs "0" with a directoryId and "1" with an app-menu
     * path.
     */
    private String targetType;
    private String directoryId;
    /**
     * Name of the stored cover image; in the test it starts as the name of an uploaded temp file
     * and is non-empty after saving.
     */
    private String imagePath;
    private String description;
    private String spaceId;
    private String creatorId;
    private String modifierId;
    /**
     * Date times here; a Timestamp from the VO can be stored directly, since Timestamp is a Date
     * subclass.
     */
    private Date createTime;
    private Date modifiedTime;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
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

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
