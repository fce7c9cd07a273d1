/*
 * Holds one handed-over resource record. It keeps the source id, the names before and after
 * hand-over, the type, the path id, a path name used for table display, and the id of the
 * operation record it belongs to. All fields are plain properties whose setters store values
 * without checks.
 */
package com.dornemex.abi.handover.model;

/**
 * 业务交接 source vo
 *
 * @title HandOverSource
 * @see com.dornemex.abi.handover.model
 */
public class HandOverSource {
    /**
     * 主键id
     */
    private String id;

    /**
     * 交接源
     */
    private String sourceId;

    /**
     * 名称（源）
     */
    private String sourceOldName;

    /**
     * 名称（交接后）
     */
    private String sourceNewName;

    /**
     * 类型（源）
     */
    private String sourceType;

    /**
     * 路径id
     */
    private String sourcePathId;

    /**
     * 路径名（用于表格展示）
     */
    private String sourcePathName;

    /**
     * 关联记录id
     */
    private String operationId;

    public String getId() {
        return id;
    }

    /**
     * This is the record's own key, separate from sourceId, which identifies the resource that was
     * handed over.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceOldName() {
        return sourceOldName;
    }

    public void setSourceOldName(String sourceOldName) {
        this.sourceOldName = sourceOldName;
    }

    public String getSourceNewName() {
        return sourceNewName;
    }

    public void setSourceNewName(String sourceNewName) {
        this.sourceNewName = sourceNewName;
    }

    public String getSourceType() {
        return sourceType;
    }

    /**
     * Any string is accepted, and nothing here checks it against SourceTypeEnum's codes.
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourcePathId() {
        return sourcePathId;
    }

    /**
     * The path id and the display path name are set separately, so keeping them in step is up to
     * the caller.
     */
    public void setSourcePathId(String sourcePathId) {
        this.sourcePathId = sourcePathId;
    }

    public String getSourcePathName() {
        return sourcePathName;
    }

    public void setSourcePathName(String sourcePathName) {
        this.sourcePathName = sourcePathName;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * The owning operation record's id is stored as given, with no check that the record exists.
     */
    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }
}
