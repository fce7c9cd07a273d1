/*
 * Carries a reference's creation time as a Long, which is null until it is set.
 */
package com.dornemex.abi.dbmanage.model;

/**
 * 数据连接被引用的明细
 */
public class DBRefInfoVO {

    private Long createTime;

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
