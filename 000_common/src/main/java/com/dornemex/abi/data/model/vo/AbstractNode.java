/*
 * Base class for the nodes of a browsable tree of data-source objects. It holds a name, a display
 * name, a comment and a kind, with no rules on any of them.
 */
package com.dornemex.abi.data.model.vo;

/**
 * 数据源对象树（如库中的表、视图、存储过程）的节点。
 */
public abstract class AbstractNode {

    private String name;
    private String displayName;
    private String commentInfo;
    /**
     * type is free text, not an enum, so code that branches on it compares strings, and a
     * misspelling is not caught by the compiler.
     */
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCommentInfo() {
        return commentInfo;
    }

    public void setCommentInfo(String commentInfo) {
        this.commentInfo = commentInfo;
    }

    /**
     * 节点种类，如 "table"、"view"、"storedProcedure"。
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
