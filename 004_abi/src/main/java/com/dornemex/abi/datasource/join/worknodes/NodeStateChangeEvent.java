/*
 * Carries the node id with the old and new state of one transition. The constructor takes the id,
 * then the source state, then the target state, and the fields cannot be changed afterwards.
 */
package com.dornemex.abi.datasource.join.worknodes;

public class NodeStateChangeEvent {
	private NodeStateType targetType;
	private NodeStateType sourceType;
	private String joinWorkNodeId;
	public NodeStateChangeEvent(String joinWorkNodeId,NodeStateType sourceType,NodeStateType targetType) {
		this.joinWorkNodeId=joinWorkNodeId;
		this.targetType = targetType;
		this.sourceType=sourceType;
	}

	public NodeStateType getTargetType() {
		return targetType;
	}
	public NodeStateType getSourceType() {
		return sourceType;
	}
	public String getJoinWorkNodeId() {
		return joinWorkNodeId;
	}

}
