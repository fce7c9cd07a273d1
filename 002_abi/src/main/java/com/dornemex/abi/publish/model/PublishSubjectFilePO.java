/*
 * Maps one entity of a published subject, or of a dashboard's reference to a subject, to the data
 * file extracted for it. publishId and entityName identify the entity, and filePath with
 * extractDataTime describe the file that was produced.
 */
package com.dornemex.abi.publish.model;

import java.util.Date;

/**
 * 发布（或仪表板引用）的主题实体与其数据文件的对应记录
 */
public class PublishSubjectFilePO {
    private String id;
    private String publishId;
    /** 仪表板引用的uid，只在仪表板引用主题时有值 */
    private String refUid;
    private String entityName;
    private String filePath;
    /**
     * Stored as the same Date object the caller passed in.
     */
    private Date extractDataTime;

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

    public String getRefUid() {
        return refUid;
    }

    public void setRefUid(String refUid) {
        this.refUid = refUid;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Date getExtractDataTime() {
        return extractDataTime;
    }

    public void setExtractDataTime(Date extractDataTime) {
        this.extractDataTime = extractDataTime;
    }
}
