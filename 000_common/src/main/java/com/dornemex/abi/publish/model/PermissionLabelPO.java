/*
 * Row holder for a permission label, with two conversions. toVO copies every stored column into a
 * PermissionLabelVO. toExportModel builds the export form from the name and space only.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.publish.model.imexport.ExportOperatePermission;
import com.dornemex.abi.publish.model.imexport.ExportPermissionLabel;
import java.util.ArrayList;
import java.util.Date;

/**
 * 权限标签（T_ABI_PUBLISH_PERM_LABEL 的一行）
 */
public class PermissionLabelPO {

    private String labelId;
    private String labelName;
    private String spaceId;
    private String creatorId;
    /**
     * Named creatTime here but createTime on PermissionLabelVO. toVO and PermissionLabelVO.toPO
     * map each one to the other.
     */
    private Date creatTime;
    private String modifierId;
    private Date modifyTime;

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

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Copies only the stored columns. The VO's formatted times, modifier name and operation
     * permissions stay null until the caller fills them.
     */
    public PermissionLabelVO toVO() {
        PermissionLabelVO vo = new PermissionLabelVO();
        vo.setLabelId(labelId);
        vo.setLabelName(labelName);
        vo.setSpaceId(spaceId);
        vo.setCreatorId(creatorId);
        vo.setCreateTime(creatTime);
        vo.setModifierId(modifierId);
        vo.setModifyTime(modifyTime);
        return vo;
    }

    /**
     * 导出模型只带名称与空间，操作权限与共享对象由调用方随后加入
     */
    public ExportPermissionLabel toExportModel() {
        // Leaves out the label id, creator, modifier and both times; only the name and space reach
        // the export model.
        ExportPermissionLabel exportModel = new ExportPermissionLabel();
        exportModel.setLabelName(labelName);
        exportModel.setSpaceId(spaceId);
        // Starts with an empty, mutable list rather than null, so callers can add operation
        // permissions directly.
        exportModel.setOperatePermissions(new ArrayList<ExportOperatePermission>());
        return exportModel;
    }
}
