/*
 * Persistent bean for one report document row: its id, a resource id, the id and type of the
 * source it came from, and its file name. All values are plain strings with no checks, so an
 * unknown sourceType is kept exactly as given.
 */
package com.dornemex.abi.ai.report.po;

/**
 * 报告文档主表（T_ABI_AI_DOCUMENT 一行）
 */
public class AiDocumentPO {

    private String id;
    private String resourceId;
    private String sourceId;
    private String sourceType;
    private String fileName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
