/*
 * Holds one workbench row: its id, name, owner, image path, the creation and update times, and a
 * preset flag.
 */
package com.dornemex.abi.workbench.model;

import java.util.Date;

/**
 * One workbench row of T_ABI_WB.
 */
public class WorkbenchPO {
    private String workbenchId;
    private String workbenchName;
    /**
     * The owner's id. Like every field here it is unchecked and null until set.
     */
    private String userId;
    private String imagePath;
    /**
     * Both Date fields are returned by reference, so callers that change the object change this
     * row.
     */
    private Date createTime;
    private Date updateTime;
    /**
     * Primitive boolean, so a row whose flag was never set reads as not preset.
     */
    private boolean preset;

    public String getWorkbenchId() {
        return workbenchId;
    }

    public void setWorkbenchId(String workbenchId) {
        this.workbenchId = workbenchId;
    }

    public String getWorkbenchName() {
        return workbenchName;
    }

    public void setWorkbenchName(String workbenchName) {
        this.workbenchName = workbenchName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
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

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }
}
