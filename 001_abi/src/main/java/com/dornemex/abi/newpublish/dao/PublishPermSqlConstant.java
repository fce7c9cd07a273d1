/*
 * SQL for t_abi_publish_perm view permissions, each granting FVIEWERID access to a record through
 * FRECORDID. The accessible-records query in PublishRecordSqlConstant joins this table and reads
 * FTYPE '0' as a direct grant to a user.
 */
package com.dornemex.abi.newpublish.dao;

/**
 * 查看权限相关 SQL 常量
 *
 */
public class PublishPermSqlConstant {

    public static final String T_ABI_PUBLISH_PERM = "t_abi_publish_perm";

    public static final String COLUMNS =
            "FID, FRECORDID, FVIEWERID, FTYPE, FCREATETIME";

    public static final String INSERT =
            "INSERT INTO t_abi_publish_perm (" + COLUMNS + ") " +
            "VALUES (?, ?, ?, ?, ?)";

    public static final String DELETE_BY_RECORD_ID =
            "DELETE FROM t_abi_publish_perm WHERE FRECORDID = ?";

    /**
     * Ends with WHERE; the caller appends the condition on record IDs, for example over a list of
     * them.
     */
    public static final String BATCH_DELETE_PREFIX =
            "DELETE FROM t_abi_publish_perm WHERE ";

    public static final String SELECT_BY_RECORD_ID =
            "SELECT " + COLUMNS + " FROM t_abi_publish_perm WHERE FRECORDID = ?";

    public static final String BATCH_SELECT_PREFIX =
            "SELECT " + COLUMNS + " FROM t_abi_publish_perm WHERE ";

}
