/*
 * Record linking a user id to a datacenter id, together with the time that datacenter was last
 * used.
 */
package com.dornemex.abi.lightapp.model.datacenter;

import com.dornemex.abi.lightapp.model.BaseDO;

import java.util.Date;

public class UserDatacenterRelationDO extends BaseDO {

    /**
     * Primitive long, so it reads 0 until set, as datacenterId does.
     */
    private long userId;

    private long datacenterId; // 数据中心id

    /**
     * Unlike the two ids, this field is null until set.
     */
    private Date lastUsedTime;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getDatacenterId() {
        return datacenterId;
    }

    public void setDatacenterId(long datacenterId) {
        this.datacenterId = datacenterId;
    }

    public Date getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(Date lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

}
