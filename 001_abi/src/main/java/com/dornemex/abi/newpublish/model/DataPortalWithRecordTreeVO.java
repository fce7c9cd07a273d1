/*
 * Builds a mixed tree of portal directories and publish records for display. Each node keeps its
 * parentId, and children are attached with addChild, which creates the list on first use. A node
 * that never receives a child keeps children null rather than an empty list, so readers must
 * handle null for leaves.
 */
package com.dornemex.abi.newpublish.model;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据门户树节点：nodeType 为 "directory"（门户目录）或 "record"（发布记录）
 */
public class DataPortalWithRecordTreeVO {

    private String id;
    private String name;
    private String parentId;
    private String nodeType;
    private String publishId;
    private String imagePath;
    private String description;
    private String type;
    private String creatorId;
    private Timestamp createTime;
    /**
     * Null until the first addChild or setChildren. setChildren replaces the list, and later
     * addChild calls append to whatever list was passed in.
     */
    private List<DataPortalWithRecordTreeVO> children;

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

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public List<DataPortalWithRecordTreeVO> getChildren() {
        return children;
    }

    public void setChildren(List<DataPortalWithRecordTreeVO> children) {
        this.children = children;
    }

    /**
     * Appends in call order with no duplicate check, so adding the same node twice lists it twice;
     * e.g. two calls on a leaf give a list of size 2.
     */
    public void addChild(DataPortalWithRecordTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
