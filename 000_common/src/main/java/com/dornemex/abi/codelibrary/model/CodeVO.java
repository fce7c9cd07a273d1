/*
 * A piece of code in the code library with its category, its author and editor (ids and names) and
 * its time strings; toPathModel turns it into the PathModel reference built from the category path
 * and the display name.
 */
package com.dornemex.abi.codelibrary.model;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.model.PathModel;

/**
 * 代码库中的一段代码
 */
public class CodeVO {

    private String id;
    private String displayName;
    private String description;
    /**
     * A stored path string, apart from the PathModel that toPathModel builds; that method does not
     * read it.
     */
    private String path;
    private String categoryId;
    private String creatorId;
    private String creatorName;
    private String modifierId;
    private String modifierName;
    private String createTime;
    private String updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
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

    /**
     * 代码的引用路径：系统命名空间下，分组为分类的完整路径，名称为显示名
     *
     * @param fullPath 分类的完整路径，如 "A/B"
     */
    public PathModel toPathModel(String fullPath) {
        // Only name space, group and name are set; id, path and category id are not carried over.
        PathModel pathModel = new PathModel();
        // Always the system name space, in its persisted form, whatever category the code is in.
        pathModel.setNameSpace(NameSpace.system.toPersistance());
        // For example, with fullPath "A/B" and displayName "calc" the model has group "A/B" and
        // name "calc".
        pathModel.setGroupName(fullPath);
        // A change of displayName or of the category path therefore gives a different PathModel
        // for the same code.
        pathModel.setName(displayName);
        return pathModel;
    }
}
