/*
 * Represents one stored grant of a data connection to a user or role, and narrows it to the view
 * form. toVO keeps only the grantee kind and its id. The row id, connection id, creator and time
 * are dropped, so the view alone cannot be turned back into a row.
 */
package com.dornemex.abi.datasource.model.po;

import com.dornemex.abi.datasource.model.vo.SourcePermVO;
import java.util.Date;

/**
 * 数据连接的授权（T_ABI_SOURCE_PERM_INFO 一行），type 为 "0" 用户、"1" 角色
 */
public class SourcePermPO {

    private String id;
    private String sourceId;
    private String type;
    /**
     * Id of the user or role the grant applies to, read together with type.
     */
    private String viewId;
    private String creatorId;
    private Date createTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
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

    public SourcePermVO toVO() {
        SourcePermVO vo = new SourcePermVO();
        vo.setType(type);
        vo.setViewId(viewId);
        return vo;
    }
}
