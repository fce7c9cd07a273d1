/*
 * Contract for recording and looking up per-operator stream positions, either from a raw offset or
 * from a prepared CheckpointPosition.
 */
package com.dornemex.abi.etl.streaming.checkpoint;

public interface CheckpointManager {
    void checkpoint(String operatorId, long position);
    
    void saveCheckpoint(CheckpointPosition position);
    
    CheckpointPosition getLatestCheckpoint(String executionId);
    
    CheckpointPosition getCheckpointForOperator(String operatorId);
}
