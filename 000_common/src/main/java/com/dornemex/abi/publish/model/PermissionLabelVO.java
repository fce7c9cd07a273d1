/*
 * View form of a permission label. It holds the stored columns plus display-only fields: formatted
 * create and modify times, the modifier's name, and the label's operation permissions. toPO copies
 * back only the stored columns, so the display fields and permissions are dropped on the way to
 * storage. A round trip from PO to VO and back keeps every column.
 */
package com.dornemex.abi.publish.model;

import java.util.Date;
import java.util.List;

/**
 * 权限标签及其操作权限
 */
public class PermissionLabelVO {

    private String labelId;
    private String labelName;
    private String spaceId;
    private String creatorId;
    private Date createTime;
    /**
     * Text form of createTime. Nothing in this class derives it, so it stays null until a caller
     * sets it.
     */
    private String formatCreateTime;
    private String modifierId;
    /**
     * Only modifierId is carried to storage. The name is for display and is ignored by toPO.
     */
    private String modifierName;
    private Date modifyTime;
    /**
     * Text form of modifyTime, set by callers in the same way as formatCreateTime.
     */
    private String formatModifiedTime;
    /**
     * Null until set. toPO ignores it, so permissions must be saved separately.
     */
    private List<OperatePermission> operatePerms;

    public String getLabelId() {
        return labelId;
    }

    public void setLabelId(String labelId) {
        this.labelId = labelId;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getFormatCreateTime() {
        return formatCreateTime;
    }

    public void setFormatCreateTime(String formatCreateTime) {
        this.formatCreateTime = formatCreateTime;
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

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getFormatModifiedTime() {
        return formatModifiedTime;
    }

    public void setFormatModifiedTime(String formatModifiedTime) {
        this.formatModifiedTime = formatModifiedTime;
    }

    public List<OperatePermission> getOperatePerms() {
        return operatePerms;
    }

    public void setOperatePerms(List<OperatePermission> operatePerms) {
        this.operatePerms = operatePerms;
    }

    public PermissionLabelPO toPO() {
        PermissionLabelPO po = new PermissionLabelPO();
        po.setLabelId(labelId);
        po.setLabelName(labelName);
        po.setSpaceId(spaceId);
        po.setCreatorId(creatorId);
        // Maps createTime onto the PO's creatTime column.
        po.setCreatTime(createTime);
        po.setModifierId(modifierId);
        po.setModifyTime(modifyTime);
        return po;
    }
}
