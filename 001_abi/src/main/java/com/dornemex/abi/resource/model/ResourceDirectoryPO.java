/*
 * Holds one stored resource folder as a plain bean; folders of a subject form a tree through
 * parentId, and each belongs to one subject and one resource type. Unlike ResourceDirectoryVO it
 * records who created and changed the row but no times.
 */
package com.dornemex.abi.resource.model;

/**
 * 主题资源目录（一行）；顶层目录的 parentId 为 ""
 */
public class ResourceDirectoryPO {

    private String id;
    private String name;
    private String parentId;
    private String subjectId;
    /**
     * String code of the resource type the folder holds; the test creates chart folders with "2",
     * and getResourceDirectoryTree is asked per subject and type.
     */
    private String resourceType;
    private String creatorId;
    private String modifierId;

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

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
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
}
