/*
 * Integer codes for publish destinations, stored in PublishTarget.targetType and PublishPO. The
 * values are not contiguous, since 3 and 7 are absent and -1 is used, so they are not usable as
 * array indexes.
 */
package com.dornemex.abi.publish.model;

public class PublishToType {
	/**
	 * 表示推送到所有位置
	 */
	public static final int TYPE_INTEGRATED = -1;
	
	/**
	 * 应用门户
	 */
	public static final int TYPE_APPMENU = 0;

	/**
	 * 知识分析中心
	 */
	public static final int TYPE_CENTER = 1;

	/**
	 * 手机端
	 */
	public static final int TYPE_MOBILE = 2;

	/**
	 * OA门户
	 */
	public static final int TYPE_GUIMENU = 4;

	/**
	 * 微协作中
	 */
	public static final int TYPE_CARD = 5;
	
	/**
	 * 邮件
	 */
	public static final int TYPE_EMAIL = 6;
	/*
	数据分析分析方案，内部自定义
	*/
	public static final int TYPE_ANALYSISPLAN = 8;
}
