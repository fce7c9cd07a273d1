/*
 * Model of one operation permission: a permission label id, a scene type, an operation type and an
 * int of permission bits the holder lacks, with toExportModel producing its export form.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.publish.model.imexport.ExportOperatePermission;

/**
 * 操作权限表
 *
 */
public class OperatePermission {

    private String id;

    /**
     * 权限标签Id
     */
    private String permLabelId;

    /**
     * 场景类型
     */
    private String sceneType;

    /**
     * 操作类型
     */
    private int operateType;

    /**
     * 不拥有的操作权限位
     */
    private int noPermValue;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPermLabelId() {
        return this.permLabelId;
    }

    public void setPermLabelId(String permLabelId) {
        this.permLabelId = permLabelId;
    }

    public String getSceneType() {
        return this.sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public int getOperateType() {
        return this.operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    /**
     * noPermValue is a primitive, so an unset value reads as 0, with no bits set; operateType
     * likewise defaults to 0.
     */
    public int getNoPermValue() {
        return this.noPermValue;
    }

    public void setNoPermValue(int noPermValue) {
        this.noPermValue = noPermValue;
    }

    /**
     * Copies only operateType, sceneType and noPermValue; id and permLabelId are left out of the
     * export model.
     */
    public ExportOperatePermission toExportModel() {
        ExportOperatePermission exportOperatePermission = new ExportOperatePermission();
        exportOperatePermission.setOperateType(this.operateType);
        exportOperatePermission.setSceneType(this.sceneType);
        exportOperatePermission.setNoPermValue(this.noPermValue);
        return exportOperatePermission;
    }
}
