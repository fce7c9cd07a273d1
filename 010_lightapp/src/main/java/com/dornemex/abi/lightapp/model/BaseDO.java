/*
 * Base for stored models: a numeric id plus creation and update timestamps, serializable with a
 * fixed serial version.
 */
package com.dornemex.abi.lightapp.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 持久化模型基类：主键与创建、更新时间，对应每张表的 FID、FCREATETIME、FUPDATETIME
 */
public class BaseDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 表示尚未保存
     */
    private long id;

    /**
     * The getters and setters pass the same Date objects in and out, not copies.
     */
    private Date createTime;

    private Date updateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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
}
