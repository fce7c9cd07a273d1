package com.dornemex.abi.ai.recall.model;

import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.KnowledgeStorageType;
import com.dornemex.abi.ai.recall.enums.KnowledgeVectorStatus;
import java.sql.Timestamp;

/**
 * 知识：一个知识来源的向量化记录
 */
public class Knowledge {

    private String id;
    private KnowledgeSourceType sourceType;
    private String sourceId;
    private KnowledgeVectorStatus status;
    private KnowledgeStorageType storageType;
    private String fileName;
    private Timestamp syncTime;
    private Timestamp createTime;
    private Timestamp updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public KnowledgeSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(KnowledgeSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public KnowledgeVectorStatus getStatus() {
        return status;
    }

    public void setStatus(KnowledgeVectorStatus status) {
        this.status = status;
    }

    public KnowledgeStorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(KnowledgeStorageType storageType) {
        this.storageType = storageType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Timestamp getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(Timestamp syncTime) {
        this.syncTime = syncTime;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }
}
