/*
 * Builds the application menu tree by linking nodes through parentId and children.
 */
package com.dornemex.abi.newpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用菜单树节点，type 为 root、cloud、app、menu、menu2
 */
public class PublishAppMenuTreeVO {

    private String id;
    private String name;
    private String parentId;
    /**
     * A plain string; the allowed names are not checked here.
     */
    private String type;
    /**
     * Null until a first child is added or a list is set; leaf nodes keep it null.
     */
    private List<PublishAppMenuTreeVO> children;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<PublishAppMenuTreeVO> getChildren() {
        return children;
    }

    public void setChildren(List<PublishAppMenuTreeVO> children) {
        this.children = children;
    }

    /**
     * Creates the list lazily and appends in call order, without checking for duplicates or
     * whether the child's parentId matches this node's id.
     */
    public void addChild(PublishAppMenuTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
