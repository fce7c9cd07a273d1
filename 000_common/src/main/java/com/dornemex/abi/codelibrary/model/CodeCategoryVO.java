/*
 * A code-library category that can sit under another category and hold both sub-categories and
 * codes, so one object is a node of the category tree with its codes attached. Times are kept as
 * ready strings, not Date values.
 */
package com.dornemex.abi.codelibrary.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 代码库分类，children 与 codes 在构建分类树时填充
 */
public class CodeCategoryVO {

    private String id;
    private String name;
    /**
     * Holds another category's id, the link the tree is built along.
     */
    private String parentId;
    /**
     * Primitive int, so an unset order reads as 0.
     */
    private int orderId;
    private String creatorId;
    private String modifierId;
    private String createTime;
    private String updateTime;
    /**
     * Both lists start empty, so a leaf returns empty lists rather than null; the getters return
     * the live lists that tree building adds to.
     */
    private List<CodeCategoryVO> children = new ArrayList<>();
    private List<CodeVO> codes = new ArrayList<>();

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

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public List<CodeCategoryVO> getChildren() {
        return children;
    }

    /**
     * Replaces the list, so entries added through a list got earlier from getChildren are not in
     * the new one.
     */
    public void setChildren(List<CodeCategoryVO> children) {
        this.children = children;
    }

    public List<CodeVO> getCodes() {
        return codes;
    }

    public void setCodes(List<CodeVO> codes) {
        this.codes = codes;
    }
}
