/*
 * Integer codes for data-model permission failures, each built as PREFIX plus an offset; for
 * example, 2_215_000 + 12 gives 2215012 for the owner case.
 */
package com.dornemex.abi.data.exception.dmo;

public class ErrorCode {

    private static final int PREFIX = 2_215_000;

    /**
     * 当前用户在某些数据模型下没有权限
     */
    public static final int DMO_NO_PERMISSION_EXCEPTION = PREFIX + 11;

    /**
     * 当前用户在某个数据模型下没有权限<br> Parameters: ownerName
     */
    public static final int DMO_OWNER_NO_PERMISSION_EXCEPTION = PREFIX + 12;

    /**
     * 当前用户在数据模型下没有权限<br> Parameters: mldName
     */
    public static final int DMO_PERMISSION_EXCEPTION = PREFIX + 20;

}
