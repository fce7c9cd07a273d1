/*
 * Column names that collaboration-space listings can be sorted by.
 */
package com.dornemex.abi.collaborationspace.model;

/**
 * 排序字段枚举
 */
public enum SortField {

	FCREATETIME, // 创建时间
	
	FNAME // 名称

}
