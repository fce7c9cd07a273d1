/*
 * Stores one user's sort position for a target, which is either a directory or an analysis,
 * identified by unionId, target id and type.
 */
package com.dornemex.abi.lightapp.model.analysis;

import com.alibaba.fastjson.annotation.JSONField;
import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 排序
 */
public class OrderDO extends BaseDO {
    private String unionId;
    private long targetId;
    /**
     * The type is written to and read from JSON as its code string through
     * OrderTargetTypeJsonCoverter.
     */
    @JSONField(serializeUsing = OrderTargetTypeJsonCoverter.class, deserializeUsing = OrderTargetTypeJsonCoverter.class)
    private OrderTargetTypeEnum type;
    /**
     * An unset seq reads as 0.
     */
    private long seq;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public OrderTargetTypeEnum getType() {
        return type;
    }

    public void setType(OrderTargetTypeEnum typeCode) {
        this.type = typeCode;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }
}
