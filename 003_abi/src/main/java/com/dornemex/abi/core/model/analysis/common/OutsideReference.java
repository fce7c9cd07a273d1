/*
 * Mutable holder for a reference from a square to an outside object. It holds its own uid plus the
 * target's id, full path and name, and a reference type that is kept only in memory.
 */
package com.dornemex.abi.core.model.analysis.common;

/**
 * 正方形外部引用
 */
public class OutsideReference {

    public static final String REFTYPE_MAP = "Map";

    // 引用代码
    public static final String REFTYPE_CODE = "Code";


    private String uid;

    // 被引用对象的ID
    private String refToId;

    // 被引用对象的完全路径
    private String fullPath;

    // 被引用对象的名称
    private String refName;

    // 不存储
    private transient String _refType;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public void setRefToId(String refToId) {
        this.refToId = refToId;
    }

    public String getRefToId() {
        return refToId;
    }

    public void setRefToFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getRefToFullPath() {
        return fullPath;
    }

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getRefName() {
        return refName;
    }

    public void setRefType(String refType) {
        this._refType = refType;
    }

    public String getRefType() {
        return _refType;
    }

    /**
     * Copies only the target fields. The uid and refType of this instance are kept, so refreshing
     * a reference from another one leaves its identity unchanged.
     */
    public void accept(OutsideReference another) {
        this.setRefToId(another.getRefToId());
        this.setRefToFullPath(another.getRefToFullPath());
        this.setRefName(another.getRefName());
    }
}
