/*
 * Shared integer codes for mobile thumbnail types; the two values must stay distinct.
 */
package com.dornemex.abi.publish.thumbnail.model;

public class Constants {

	/** 主题 */
	public static final int TYPE_MOBILE_THEME = 2;
	/** 单据 */
	public static final int TYPE_MOBILE_BILL = 3;

}
