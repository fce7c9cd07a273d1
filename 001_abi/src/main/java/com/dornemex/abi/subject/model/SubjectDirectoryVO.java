/*
 * Carries a subject folder to the client with its dates already turned into text, so it needs no
 * date handling; SubjectDirectoryPO.toVO fills it, and the two tree types extend it.
 */
package com.dornemex.abi.subject.model;

/**
 * 主题目录；createDate/modifyDate 为格式化的时间 yyyy-MM-dd HH:mm:ss
 */
public class SubjectDirectoryVO {

    private String id;
    private String name;
    private String spaceId;
    /**
     * Id of the enclosing folder; the test expects saveOrUpdateDirectory to be refused with
     * 1020005 when a folder's parentId names one of its own subfolders.
     */
    private String parentId;
    private String createDate;
    private String modifyDate;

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

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }
}
