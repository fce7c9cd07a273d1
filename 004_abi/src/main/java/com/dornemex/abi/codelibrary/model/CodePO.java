/*
 * Holds one row of the code library: display data, a path, the owning category and audit fields.
 * fromVO fills everything except the two timestamps, which stay null until the saving side sets
 * them.
 */
package com.dornemex.abi.codelibrary.model;

import java.util.Date;

/**
 * 条码（T_ABI_CODELIB 的一行）
 */
public class CodePO {

    private String id;
    private String displayName;
    private String description;
    /**
     * Copied verbatim from the view object; its format is not checked here.
     */
    private String path;
    /**
     * ID of the owning CodeCategoryPO.
     */
    private String categoryId;
    private String creatorId;
    private String modifierId;
    /**
     * Not set by fromVO; both timestamps stay null until the caller that saves the row fills them.
     */
    private Date createTime;
    private Date updateTime;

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

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * 时间由保存方设置
     */
    public static CodePO fromVO(CodeVO codeVO) {
        // A null codeVO throws NullPointerException at the first getter, and null fields are
        // copied as null. No timestamp is read from the view object.
        CodePO codePO = new CodePO();
        codePO.setId(codeVO.getId());
        codePO.setDisplayName(codeVO.getDisplayName());
        codePO.setDescription(codeVO.getDescription());
        codePO.setPath(codeVO.getPath());
        codePO.setCategoryId(codeVO.getCategoryId());
        codePO.setCreatorId(codeVO.getCreatorId());
        codePO.setModifierId(codeVO.getModifierId());
        return codePO;
    }
}
