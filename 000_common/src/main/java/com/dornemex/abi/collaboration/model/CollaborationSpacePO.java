/*
 * The stored row of a collaboration space, turned into the view model by toVO or into the first
 * part of an export by toExportModel, while CollaborationSpaceVO.toPO goes back the other way. The
 * type is kept as the int value of a SpaceType and turned into the enum on the way out.
 */
package com.dornemex.abi.collaboration.model;

import com.dornemex.abi.util.IntegratedHelper;
import java.util.Date;

/**
 * 协作空间（T_ABI_COLLABORATION_SPACE 的一行），spaceType 为 SpaceType 的值
 */
public class CollaborationSpacePO {

    private String id;
    private String name;
    private String description;
    /**
     * Primitive int, so an unset type is 0.
     */
    private int spaceType;
    private String creatorId;
    private Date createTime;
    private String modifierId;
    private Date modifiedTime;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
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

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * modifierId and modifiedTime are not copied, and the VO's role and default flag stay unset
     * for the caller to fill.
     */
    public CollaborationSpaceVO toVO() {
        CollaborationSpaceVO vo = new CollaborationSpaceVO();
        vo.setId(id);
        vo.setName(name);
        vo.setDescription(description);
        // The result for an int that matches no SpaceType depends on getByValue.
        vo.setSpaceType(SpaceType.getByValue(spaceType));
        vo.setCreatorId(creatorId);
        vo.setCreateTime(createTime);
        // Skipped for a null time, so the formatted text stays null rather than formatting
        // nothing.
        if (createTime != null) {
            vo.setFormatCreateTime(IntegratedHelper.formatDateTime(createTime));
        }
        return vo;
    }

    /**
     * 导出模型只带空间本身，成员与数据由调用方随后加入
     */
    public ExportCollaborationSpaceModel toExportModel() {
        // Only id, name and description carry over; type, creator and times are left out.
        ExportCollaborationSpaceModel exportModel = new ExportCollaborationSpaceModel();
        exportModel.setSpaceId(id);
        exportModel.setSpaceName(name);
        exportModel.setDescription(description);
        return exportModel;
    }
}
