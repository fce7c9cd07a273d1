/*
 * SQL for t_abi_publish, the metadata row that identifies a published source by FSOURCEID and
 * FSOURCETYPE. Publish records point to this row through their FPUBLISHID.
 */
package com.dornemex.abi.newpublish.dao;

/**
 * 发布元数据SQL常量类
 *
 */
public class PublishSqlConstant {

    public static final String T_ABI_PUBLISH = "t_abi_publish";

    /** 列字段清单（用于SELECT） */
    public static final String COLUMNS =
            "FID, FSOURCEID, FSOURCETYPE, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME";

    // ==================== 单条 CRUD ====================

    public static final String INSERT =
            "INSERT INTO t_abi_publish (" + COLUMNS + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?)";

    public static final String FIND_BY_SOURCE =
            "SELECT " + COLUMNS + " FROM t_abi_publish WHERE FSOURCEID = ? AND FSOURCETYPE = ?";

    /**
     * Selects only FSOURCEID, so the result shows which of the given source IDs already have
     * metadata; the ID condition is appended after WHERE.
     */
    public static final String FIND_PUBLISHED_SOURCE_IDS_PREFIX =
            "SELECT FSOURCEID FROM t_abi_publish WHERE ";

    public static final String DELETE =
            "DELETE FROM t_abi_publish WHERE FID = ?";

    // ==================== 批量查询前缀及更新 ====================

    public static final String FIND_BY_IDS_PREFIX =
            "SELECT " + COLUMNS + " FROM t_abi_publish WHERE ";

    /**
     * Binds modifier, time and then FID, and touches only the metadata row; the records that share
     * it are stamped by a separate statement in PublishRecordSqlConstant.
     */
    public static final String UPDATE_MODIFIER_AND_TIME =
            "UPDATE t_abi_publish SET FMODIFIERID = ?, FMODIFIEDTIME = ? WHERE FID = ?";

}
