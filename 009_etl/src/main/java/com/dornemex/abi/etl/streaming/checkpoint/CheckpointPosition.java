/*
 * Serializable record of a checkpoint: the operator id, how many records have been processed, and
 * when. Its mutable fields are set one at a time through setters.
 */
package com.dornemex.abi.etl.streaming.checkpoint;

import java.io.Serializable;

/**
 * 检查点位置：算子ID、已处理记录偏移与时间戳，按文件序列化保存
 */
public class CheckpointPosition implements Serializable {

    /**
     * A fixed serialVersionUID lets positions written earlier still deserialize after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 1L;

    private String operatorId;
    private long recordOffset;
    private long timestamp;

    /**
     * The timestamp starts at creation time and the offset starts at 0 until the setters change
     * them.
     */
    public CheckpointPosition() {
        this.timestamp = System.currentTimeMillis();
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public long getRecordOffset() {
        return recordOffset;
    }

    public void setRecordOffset(long recordOffset) {
        this.recordOffset = recordOffset;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "CheckpointPosition{operatorId='" + operatorId + "', recordOffset=" + recordOffset
                + ", timestamp=" + timestamp + '}';
    }
}
