/*
 * SQL text for per-user pins in t_abi_pintab: insert one row, list a user's rows, and delete
 * either all of a user's rows or one by FREFID. There is also a name lookup against
 * t_abi_publish_record that IPinTabDao.findPublishRecordNames uses, keyed by record FID, which
 * matches a pin's FREFID. It only covers FTARGETTYPE '0', so pins pointing at records of other
 * target types get no name.
 */
package com.dornemex.abi.newpublish.dao;

public class PinTabSqlConstant {

    public static final String T_ABI_PINTAB = "t_abi_pintab";

    public static final String COLUMNS =
            "FID, FREFID, FSOURCE, FTYPE, FORDER, FUSERID, FCREATETIME";

    public static final String INSERT =
            "INSERT INTO t_abi_pintab " +
            "(FID, FREFID, FSOURCE, FTYPE, FORDER, FUSERID, FCREATETIME) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * ORDER BY with no direction sorts ascending, so the lowest FORDER comes first; rows with
     * equal FORDER have no fixed order among themselves.
     */
    public static final String QUERY_BY_USER =
            "SELECT FID, FREFID, FSOURCE, FTYPE, FORDER, FUSERID, FCREATETIME " +
            "FROM t_abi_pintab " +
            "WHERE FUSERID = ? " +
            "ORDER BY FORDER";

    public static final String DELETE_BY_USER =
            "DELETE FROM t_abi_pintab WHERE FUSERID = ?";

    public static final String DELETE_BY_USER_AND_REF =
            "DELETE FROM t_abi_pintab WHERE FUSERID = ? AND FREFID = ?";

    /** 基础 SQL，调用方在末尾拼接 ID 条件 */
    public static final String QUERY_PUBLISH_RECORD_NAMES =
            "SELECT FID, FNAME FROM t_abi_publish_record WHERE FTARGETTYPE = '0' AND ";

}
