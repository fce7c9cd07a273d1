/*
 * Carries one subject to the client as a plain bean, placed in a folder by subjectDirectoryId and
 * in a space by spaceId. Its dates are already text, as in SubjectDirectoryVO, so nothing here
 * parses or formats them.
 */
package com.dornemex.abi.subject.model;

/**
 * 主题；createDate/modifyDate 为格式化的时间 yyyy-MM-dd HH:mm:ss
 */
public class SubjectVO {

    private String id;
    /**
     * Folder holding the subject; moveSubject and batchMoveSubjects set it to the target folder,
     * and listSubjects can filter by it.
     */
    private String subjectDirectoryId;
    private String name;
    private String description;
    private String spaceId;
    private String createDate;
    private String modifyDate;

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
