/*
 * Directory tree node sent for display. It carries its child nodes, the analyses it holds, counts,
 * path names and per-node flags. Unlike DirectoryDO, every list here starts as null. addIdSameName
 * is the only member that creates a list on demand.
 */
package com.dornemex.abi.lightapp.model.analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录树节点
 */
public class DirectoryVO {

    private long id;

    private String name;

    /**
     * Boxed, unlike the primitive parentId in DirectoryDO, so a node can carry no parent at all as
     * null.
     */
    private Long parentId;

    private long seq;

    private boolean isDeleted;

    private boolean defaultOpen;

    /**
     * Set by the caller. Nothing here keeps it in step with the size of analysisVOs or with the
     * children.
     */
    private int analyticalCount;

    private List<String> allPathNameList;

    /**
     * Null until set, so code walking the tree must treat a null children list as a leaf.
     */
    private List<DirectoryVO> children;

    private List<AnalysisVO> analysisVOs;

    /**
     * Stays null until the first addIdSameName call or an explicit setter call.
     */
    private List<String> idSameName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isDefaultOpen() {
        return defaultOpen;
    }

    public void setDefaultOpen(boolean defaultOpen) {
        this.defaultOpen = defaultOpen;
    }

    public int getAnalyticalCount() {
        return analyticalCount;
    }

    public void setAnalyticalCount(int analyticalCount) {
        this.analyticalCount = analyticalCount;
    }

    public List<String> getAllPathNameList() {
        return allPathNameList;
    }

    public void setAllPathNameList(List<String> allPathNameList) {
        this.allPathNameList = allPathNameList;
    }

    public List<DirectoryVO> getChildren() {
        return children;
    }

    public void setChildren(List<DirectoryVO> children) {
        this.children = children;
    }

    public List<AnalysisVO> getAnalysisVOs() {
        return analysisVOs;
    }

    public void setAnalysisVOs(List<AnalysisVO> analysisVOs) {
        this.analysisVOs = analysisVOs;
    }

    public List<String> getIdSameName() {
        return idSameName;
    }

    public void setIdSameName(List<String> idSameName) {
        this.idSameName = idSameName;
    }

    /**
     * 记录同一路径下同名目录的id
     */
    public void addIdSameName(String id) {
        // The list is created lazily, so nodes without duplicates keep a null list and
        // getIdSameName can return null. Repeated ids are appended again; there is no duplicate
        // check.
        if (idSameName == null) {
            idSameName = new ArrayList<>();
        }
        idSameName.add(id);
    }
}
