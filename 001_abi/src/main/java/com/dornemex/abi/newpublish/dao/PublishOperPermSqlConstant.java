/*
 * SQL for t_abi_publish_oper_perm rows, each tying a publish record through FRECORDID to an FTYPE
 * and an FNOAUTHVALUE. The single-record statements bind FRECORDID. Both prefixes end with WHERE
 * and need a condition appended by the caller.
 */
package com.dornemex.abi.newpublish.dao;

/**
 * 操作权限相关 SQL 常量
 *
 */
public class PublishOperPermSqlConstant {

    public static final String T_ABI_PUBLISH_OPER_PERM = "t_abi_publish_oper_perm";

    /**
     * INSERT and both selects build on COLUMNS, so adding a column here changes the placeholder
     * count INSERT needs and the width of rows read back.
     */
    public static final String COLUMNS =
            "FID, FRECORDID, FTYPE, FNOAUTHVALUE";

    public static final String INSERT =
            "INSERT INTO t_abi_publish_oper_perm (" + COLUMNS + ") " +
            "VALUES (?, ?, ?, ?)";

    public static final String DELETE_BY_RECORD_ID =
            "DELETE FROM t_abi_publish_oper_perm WHERE FRECORDID = ?";

    public static final String BATCH_DELETE_PREFIX =
            "DELETE FROM t_abi_publish_oper_perm WHERE ";

    public static final String SELECT_BY_RECORD_ID =
            "SELECT " + COLUMNS + " FROM t_abi_publish_oper_perm WHERE FRECORDID = ?";

    public static final String BATCH_SELECT_PREFIX =
            "SELECT " + COLUMNS + " FROM t_abi_publish_oper_perm WHERE ";

}
