/*
 * Push channels with stable persisted ids and an optional category. Store toPersistance(), not
 * ordinal(): EMAIL has ordinal 4 but id 6.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.common.exception.IntegratedRuntimeException;

public enum PushTargetType {
	YZJ_ROBOT(0, PushTargetCategory.CHAT_ROBOT_PUSH), 
	WXQYH_ROBOT(1, PushTargetCategory.CHAT_ROBOT_PUSH), 
	MISSION_CLOUD_SERVICE_ACCOUNT(2, PushTargetCategory.MISSION_CLOUD_PUSH),
	DINGDING_ROBOT(3, PushTargetCategory.CHAT_ROBOT_PUSH), 
	EMAIL(6, null);
	
	private int id;
	
	private PushTargetCategory pushTargetCategory;
	
	private PushTargetType(int id, PushTargetCategory pushTargetCategory){
		this.id = id;
		this.pushTargetCategory = pushTargetCategory;
	}
	
	public int toPersistance(){
		return this.id;
	}
	
	/**
	 * Returns null for EMAIL, so callers that switch on the category must handle that case.
	 */
	public PushTargetCategory getCategory(){
		return this.pushTargetCategory;
	}
	
	/**
	 * Linear scan over the values, so an id with no match, such as 4, throws
	 * IntegratedRuntimeException instead of returning null.
	 */
	public static PushTargetType fromPersistance(int id) throws IntegratedRuntimeException{
		for (PushTargetType pushTargetType : PushTargetType.values()) {
			if(pushTargetType.toPersistance() == id){
				return pushTargetType;
			}
		}
		throw new IntegratedRuntimeException("Unknown PushTargetType: " + id);
	}
	
	public enum PushTargetCategory{
		CHAT_ROBOT_PUSH,
		MISSION_CLOUD_PUSH
	}
}
