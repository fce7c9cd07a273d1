/*
 * Translates chart and dashboard publish-record types between the code column of the old record
 * table and the type column of the new one.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 发布记录类型，即旧/新 发布记录表存的类型
 */
public enum PublishRecordTypeEnum {
	CHART("0", "2"),
	DASHBOARD("1", "4");
	
	private final String code;	// 旧发布记录表的类型
	private final String type;	        // 新发布记录表的类型
	
	PublishRecordTypeEnum(String code,String type) {
		this.code = code;
        this.type = type;
	}

	public String getCode() {
		return code;
	}

	public String getType() {
		return type;
	}

	/**
	 * Both lookups return null for null or unknown input rather than throwing. For example,
	 * fromCode("0") gives CHART, whose getType() is "2".
	 */
	public static PublishRecordTypeEnum fromCode(String code) {
		if (code == null) {
			return null;
		}
		
		for (PublishRecordTypeEnum value : values()) {
			if (value.code.equals(code)) {
				return value;
			}
		}
		
		return null;
	}
	public static PublishRecordTypeEnum fromType(String type) {
		if (type == null) {
			return null;
		}
		
		for (PublishRecordTypeEnum value : values()) {
			if (value.type.equals(type)) {
				return value;
			}
		}
		
		return null;
	}
}
