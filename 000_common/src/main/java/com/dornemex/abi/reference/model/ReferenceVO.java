/*
 * Carries one reference: the side that refers (source type, source id, sub id) and the object it
 * points to (ref type, target id, full path), plus the record's own id. Every value is a String
 * that is stored without checks, so any of them may be null.
 */
package com.dornemex.abi.reference.model;

/**
 * 一条引用：引用方（sourceType/sourceId/subId）指向被引用对象（refType/refToId/fullPath）
 */
public class ReferenceVO {

    private String id;
    private String refToId;
    private String fullPath;
    private String refType;
    private String subId;
    private String sourceId;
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
}
