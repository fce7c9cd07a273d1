/*
 * Pairs the user and role grant types with their stored string codes, and resolves a code back to
 * its constant.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 有权编码的授权类型
 */
public enum PermissionTypeEnum {
	USER("0"), ROLE("1");
	
	private final String type;
	
	PermissionTypeEnum(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public static PermissionTypeEnum of(String type) {
		for (PermissionTypeEnum t : values()) {
			if (t.type.equals(type)) {
				return t;
			}
		}
		// A null or unmatched code throws here instead of returning null.
		throw new IllegalArgumentException("unsupported permission type: " + type);
	}
}
