/*
 * Holds one published or pushed item within a hand-over. It records the publish id, the names
 * before and after hand-over, the type, the source path and path name, whether the item was
 * published or pushed, and the related source id. Every field is a plain property whose setter
 * stores the value without checks.
 */
package com.dornemex.abi.handover.model;

/**
 * 业务交接publish vo
 *
 * @title HandOverPublish
 * @see com.dornemex.abi.handover.model
 */
public class HandOverPublish {
    /**
     * 主键id
     */
    private String id;

    /**
     * publishId
     */
    private String pubId;

    /**
     * 发布名称（源）
     */
    private String pubOldName;

    /**
     * 发布名称（交接后）
     */
    private String pubNewName;

    /**
     * 发布类型（源）
     */
    private String pubType;

    /**
     * 发布路径（源）
     */
    private String pubPath;

    /**
     * 发布路径名（被交接人名称）
     */
    private String pubPathName;

    /**
     * 推送用户类型，0-发布 / 1-推送
     */
    private int publishToType;

    /**
     * 关联资源id
     */
    private String hoSourceId;

    public String getId() {
        return id;
    }

    /**
     * This is the record's own key, kept apart from pubId, which names the publish itself.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getPubId() {
        return pubId;
    }

    public void setPubId(String pubId) {
        this.pubId = pubId;
    }

    public String getPubOldName() {
        return pubOldName;
    }

    public void setPubOldName(String pubOldName) {
        this.pubOldName = pubOldName;
    }

    public String getPubNewName() {
        return pubNewName;
    }

    /**
     * The new name is kept next to pubOldName, so both the original and the handed-over names stay
     * available.
     */
    public void setPubNewName(String pubNewName) {
        this.pubNewName = pubNewName;
    }

    public String getPubType() {
        return pubType;
    }

    public void setPubType(String pubType) {
        this.pubType = pubType;
    }

    public String getPubPath() {
        return pubPath;
    }

    public void setPubPath(String pubPath) {
        this.pubPath = pubPath;
    }

    public String getPubPathName() {
        return pubPathName;
    }

    public void setPubPathName(String pubPathName) {
        this.pubPathName = pubPathName;
    }

    public int getPublishToType() {
        return publishToType;
    }

    /**
     * Any int is accepted, and nothing here restricts it to 0 for publish or 1 for push.
     */
    public void setPublishToType(int publishToType) {
        this.publishToType = publishToType;
    }

    public String getHoSourceId() {
        return hoSourceId;
    }

    /**
     * The related source id is stored as given, and nothing here checks that such a source exists.
     */
    public void setHoSourceId(String hoSourceId) {
        this.hoSourceId = hoSourceId;
    }
}
