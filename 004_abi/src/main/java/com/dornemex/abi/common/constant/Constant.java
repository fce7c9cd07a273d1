/*
 * Holds the shared "/" separator string.
 */
package com.dornemex.abi.common.constant;

public class Constant {
    /**
	 * 分隔符号
	 */
    public static final String SEPARATE_SIGN="/";
}
