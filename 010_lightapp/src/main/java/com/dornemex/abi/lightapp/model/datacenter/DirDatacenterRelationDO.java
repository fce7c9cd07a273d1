/*
 * Record joining one directory id to one datacenter id, with the shared fields from BaseDO.
 */
package com.dornemex.abi.lightapp.model.datacenter;

import com.dornemex.abi.lightapp.model.BaseDO;

public class DirDatacenterRelationDO extends BaseDO {

    /**
     * Both ids are primitive longs and read 0 until set.
     */
    private long directoryId; // 目录id

    private long datacenterId; // 数据中心id

    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public long getDatacenterId() {
        return datacenterId;
    }

    public void setDatacenterId(long datacenterId) {
        this.datacenterId = datacenterId;
    }
}
