/*
 * Pairs the chart and dashboard types with the string codes stored for them, and resolves a stored
 * code back to its constant.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 有权编码的权限类型
 */
public enum OperPermTypeEnum {
	CHART("0"), DASHBOARD("1");
	
	private final String type;
	
	OperPermTypeEnum(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	public static OperPermTypeEnum of(String type) {
		for (OperPermTypeEnum t : values()) {
			if (t.type.equals(type)) {
				return t;
			}
		}
		// A null or unmatched code throws here instead of returning null.
		throw new IllegalArgumentException("unsupported oper perm type: " + type);
	}
}
