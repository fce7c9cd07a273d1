/*
 * Mutable holder for one reference row: which source (sourceId, sourceType) refers to which
 * target. The target is identified by refToId, subId or fullPath, and refType is kept as a plain
 * string. toVO copies all seven fields one to one into a ReferenceVO, which is how ReferenceDomain
 * hands records to its callers.
 */
package com.dornemex.abi.reference.model;

/**
 * 表格引用持久化实体类
 *
 */
public class ReferencePO {

    /**
     * 主键ID
     */
    private String id;

    /**
     * 被引用的对象Id
     */
    private String refToId;

    /**
     * 被引用对象的全路径
     */
    private String fullPath;

    /**
     * 引用类型
     */
    private String refType;

    /**
     * 被引用的对象子id
     */
    private String subId;

    /**
     * 引用所属的源资源id
     */
    private String sourceId;

    /**
     * 源资源类型
     */
    private String sourceType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRefToId() {
        return refToId;
    }

    public void setRefToId(String refToId) {
        this.refToId = refToId;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getRefType() {
        return refType;
    }

    public void setRefType(String refType) {
        this.refType = refType;
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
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

    /**
     * Builds a new view object on every call and assigns each field directly, so later setter
     * calls on either object do not change the other.
     */
    public ReferenceVO toVO() {
        ReferenceVO vo = new ReferenceVO();
        vo.setId(this.id);
        vo.setRefToId(this.refToId);
        vo.setFullPath(this.fullPath);
        vo.setRefType(this.refType);
        vo.setSubId(this.subId);
        vo.setSourceId(this.sourceId);
        vo.setSourceType(this.sourceType);
        return vo;
    }

}
