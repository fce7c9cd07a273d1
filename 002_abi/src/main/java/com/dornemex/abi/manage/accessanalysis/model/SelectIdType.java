/*
 * Pairs an id with the type of path it sits under. Both are unchecked strings that start null.
 */
package com.dornemex.abi.manage.accessanalysis.model;

/**
 * 访问分析中选中的一个对象：id和它所在路径的类型（如 emailTimedPush）
 */
public class SelectIdType {
    private String id;
    private String pathType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPathType() {
        return pathType;
    }

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }
}
