/*
 * Member roles in a collaboration space, each stored as a one-character code; convertFromValue
 * maps a stored code back to its role, returning null for unknown codes.
 */
package com.dornemex.abi.collaborationspace.model;

/**
 * 协作成员角色类型
 *
 */
public enum CollaborationRoleType {

	MEMBER("0"), // 成员
	ADMIN("1"), // 管理员
	CREATOR("2"); //创建者
	
	private String value;  
	
	private CollaborationRoleType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * A null argument makes the String switch throw NullPointerException.
	 */
	public static CollaborationRoleType convertFromValue(String value){
		switch (value) {
			case "0" : {
				return MEMBER;
			}
			case "1" : {
				return ADMIN;
			}
			case "2" : {
				return CREATOR;
			}
		}
		return null;
	}

}
