/*
 * Persistent bean for one resource file of a report document. It is linked to its document by
 * docId and records the type, file name, creator and creation time, and nothing here checks that
 * these are consistent.
 */
package com.dornemex.abi.ai.report.po;

import java.util.Date;

/**
 * 报告文档的资源文件（T_ABI_AI_DOC_RESOURCE 一行）
 */
public class AiDocResourcePO {

    private String id;
    private String docId;
    private String type;
    private String fileName;
    private String creatorId;
    /**
     * The java.util.Date is held by reference, so the getter hands out the same mutable object,
     * and changing it changes this record.
     */
    private Date createDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
