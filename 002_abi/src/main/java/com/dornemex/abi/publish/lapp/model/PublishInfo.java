/*
 * Records the creator id and creation time of a publish. The Date is stored and returned as the
 * same object, not a copy.
 */
package com.dornemex.abi.publish.lapp.model;

import java.util.Date;

/**
 * Who published a publish, and when.
 */
public class PublishInfo {
    private String creatorId;
    private Date createTime;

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
}
