/*
 * Integer codes for super query failures, each PREFIX plus 1 to 7; for example,
 * SQ_NO_PERM_EXCEPTION is 3_201_000 + 4 = 3201004.
 */
package com.dornemex.abi.data.exception.superquery;

public class ErrorCode {

    /**
     * Differs from the dmo prefix 2_215_000, so codes from the two packages fall in separate
     * ranges.
     */
    private static final int PREFIX = 3_201_000;

    /**
     * 执行报错
     */
    public static final int SQ_EXECUTE_EXCEPTION = PREFIX + 1;

    /**
     * 元数据不存在
     */
    public static final int SQ_MISS_TABLE_EXCEPTION = PREFIX + 2;

    /**
     * schema的权限不足
     */
    public static final int SQ_NO_SCHEMA_PERM_EXCEPTION = PREFIX + 3;

    /**
     *数据库用户权限不足
     */
    public static final int SQ_NO_PERM_EXCEPTION = PREFIX + 4;

    /**
     * 物理表不存在
     */
    public static final int SQ_MISS_PHYSICAL_TABLE_EXCEPTION = PREFIX + 5;

    /**
     * 用户下不存在表
     */
    public static final int SQ_OWNER_MISS_TABLE_EXCEPTION = PREFIX + 6;

    /**
     * 未部署（表）
     */
    public static final int SQ_NOT_DEPLOY_EXCEPTION = PREFIX + 7;
}
