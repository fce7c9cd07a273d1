/*
 * SQL for t_abi_publish_record, where each row is a published item tied to metadata in
 * t_abi_publish by FPUBLISHID and placed in a space and directory. FIND_BY_ID, UPDATE_INFO and
 * DELETE match FID and FSPACEID together, while FIND_BY_RECORD_ID and FIND_PUBLISHID_BY_RECORD_ID
 * match FID alone. The accessible-records query returns type '0' records that the user created or
 * was granted through t_abi_publish_perm, newest first. DISTINCT is needed there because the left
 * join repeats a record once for each of its permission rows.
 */
package com.dornemex.abi.newpublish.dao;

/**
 * 发布记录SQL常量类
 *
 */
public class PublishRecordSqlConstant {

    public static final String T_ABI_PUBLISH_RECORD = "t_abi_publish_record";

    /** 列字段清单（用于SELECT） */
    public static final String COLUMNS =
            "FID, FPUBLISHID, FNAME, FTARGETTYPE, FDIRECTORYID, FIMAGEPATH, " +
            "FDESCRIPTION, FSPACEID, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME, FTYPE";

    /** 列字段清单（用于联表查询，带 r. 前缀） */
    public static final String COLUMNS_ALIAS =
            "r.FID, r.FPUBLISHID, r.FNAME, r.FTARGETTYPE, r.FDIRECTORYID, r.FIMAGEPATH, " +
            "r.FDESCRIPTION, r.FSPACEID, r.FCREATORID, r.FMODIFIERID, r.FCREATETIME, r.FMODIFIEDTIME, r.FTYPE";

    // ==================== 单条 CRUD ====================

    public static final String INSERT =
            "INSERT INTO t_abi_publish_record (" + COLUMNS + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String FIND_BY_ID =
            "SELECT " + COLUMNS + " FROM t_abi_publish_record WHERE FID = ? AND FSPACEID = ?";

    /**
     * Seven placeholders: the five SET values in order, then FID and FSPACEID; if the space does
     * not match, no row is updated.
     */
    public static final String UPDATE_INFO =
            "UPDATE t_abi_publish_record " +
            "SET FNAME = ?, FDIRECTORYID = ?, FDESCRIPTION = ?, FMODIFIERID = ?, FMODIFIEDTIME = ? " +
            "WHERE FID = ? AND FSPACEID = ?";

    public static final String DELETE =
            "DELETE FROM t_abi_publish_record WHERE FID = ? AND FSPACEID = ?";

    /**
     * Counts only within one space, so records of the same publish metadata in other spaces are
     * left out.
     */
    public static final String COUNT_BY_PUBLISH_ID =
            "SELECT COUNT(1) FROM t_abi_publish_record WHERE FPUBLISHID = ? AND FSPACEID = ?";

    /**
     * Has no space condition, so every record sharing this FPUBLISHID is stamped, whatever its
     * space.
     */
    public static final String UPDATE_MODIFIER_AND_TIME_BY_PUBLISH_ID =
            "UPDATE t_abi_publish_record " +
            "SET FMODIFIERID = ?, FMODIFIEDTIME = ? " +
            "WHERE FPUBLISHID = ?";

    /**
     * Counts other records with this name in the same space, target type and directory; FID != ?
     * leaves out the record being edited, so keeping its current name is not a conflict.
     */
    public static final String CHECK_NAME_EXISTS =
            "SELECT COUNT(1) FROM t_abi_publish_record " +
            "WHERE FSPACEID = ? AND FTARGETTYPE = ? AND FDIRECTORYID = ? AND FNAME = ? AND FID != ?";

    // ==================== 批量操作前缀及其他查询 ====================

    public static final String BATCH_DELETE_PREFIX =
            "DELETE FROM t_abi_publish_record WHERE ";

    public static final String BATCH_FIND_PREFIX =
            "SELECT " + COLUMNS + " FROM t_abi_publish_record WHERE ";

    public static final String FIND_PUBLISHID_BY_RECORD_ID =
            "SELECT FPUBLISHID FROM t_abi_publish_record WHERE FID = ?";

    public static final String FIND_BY_RECORD_ID =
            "SELECT " + COLUMNS + " FROM t_abi_publish_record WHERE FID = ?";

    /**
     * The three SET placeholders come first, so parameters for the caller's appended ID condition
     * start at index 4.
     */
    public static final String BATCH_UPDATE_IMAGE_PREFIX =
            "UPDATE t_abi_publish_record SET FIMAGEPATH = ?, FMODIFIERID = ?, FMODIFIEDTIME = ? WHERE ";

    /** 查询空间下所有发布记录 ID */
    public static final String FIND_IDS_BY_SPACE_ID =
            "SELECT FID FROM t_abi_publish_record WHERE FSPACEID = ?";

    /**
     * 查询数据门户可见数据发布记录
     * 基础条件：创建者为当前用户，或当前用户被直接授予查看权限（perm.FTYPE = '0'）。
     * 两个 %s 占位符由调用方拼接附加的授权条件，无附加条件时填充空字符串。
     */
    public static final String FIND_ACCESSIBLE_DATA_PORTAL_RECORDS =
            "SELECT DISTINCT " + COLUMNS_ALIAS +
            " FROM t_abi_publish_record r" +
            " LEFT JOIN t_abi_publish_perm perm ON r.FID = perm.FRECORDID" +
            " WHERE r.FTARGETTYPE = '0'" +
            " AND (r.FCREATORID = ? OR (perm.FTYPE = '0' AND perm.FVIEWERID = ?)%s%s)" +
            " ORDER BY r.FCREATETIME DESC";

}
