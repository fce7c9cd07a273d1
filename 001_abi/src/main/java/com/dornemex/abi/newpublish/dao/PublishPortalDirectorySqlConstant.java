/*
 * SQL for portal directories in t_abi_publish_portal_directory, a tree linked through FPARENTID
 * inside one FSPACEID. Every query, update and delete except the batch prefix also filters by
 * FSPACEID, so an ID from another space is neither read nor changed. Two counts let a caller see
 * whether a directory is in use: its child directories, and the t_abi_publish_record rows whose
 * FDIRECTORYID points at it. The name check counts siblings with the same name while skipping one
 * FID, so an edited directory can keep its own name.
 */
package com.dornemex.abi.newpublish.dao;

/**
 * 门户目录持久化 DAO SQL 常量
 *
 */
public class PublishPortalDirectorySqlConstant {

    public static final String T_ABI_PUBLISH_PORTAL_DIRECTORY = "t_abi_publish_portal_directory";

    /**
     * INSERT binds its eight placeholders in this order, and the selects return columns in this
     * same order.
     */
    public static final String COLUMNS = "FID, FNAME, FPARENTID, FSPACEID, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME";

    /** 根据空间 ID 查询全部目录记录（按创建时间降序） */
    public static final String QUERY_BY_SPACE =
            "SELECT " + COLUMNS +
            " FROM t_abi_publish_portal_directory" +
            " WHERE FSPACEID = ?" +
            " ORDER BY FCREATETIME DESC";

    /** 根据目录 ID 和空间 ID 单条查询 */
    public static final String QUERY_BY_ID_AND_SPACE =
            "SELECT " + COLUMNS +
            " FROM t_abi_publish_portal_directory" +
            " WHERE FID = ? AND FSPACEID = ?";

    /** 插入目录记录 */
    public static final String INSERT =
            "INSERT INTO t_abi_publish_portal_directory" +
            " (" + COLUMNS + ")" +
            " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    /** 更新目录名称 */
    public static final String UPDATE_NAME =
            "UPDATE t_abi_publish_portal_directory" +
            " SET FNAME = ?, FMODIFIERID = ?, FMODIFIEDTIME = ?" +
            " WHERE FID = ? AND FSPACEID = ?";

    /** 删除单条记录 */
    public static final String DELETE =
            "DELETE FROM t_abi_publish_portal_directory" +
            " WHERE FID = ? AND FSPACEID = ?";

    /** 根据空间 ID 删除全部目录记录 */
    public static final String DELETE_BY_SPACE_ID =
            "DELETE FROM t_abi_publish_portal_directory" +
            " WHERE FSPACEID = ?";

    /** 检查名称是否已存在（排除自身 ID） */
    public static final String CHECK_NAME_EXISTS =
            "SELECT COUNT(1) FROM t_abi_publish_portal_directory" +
            " WHERE FSPACEID = ? AND FPARENTID = ? AND FNAME = ? AND FID != ?";

    /** 统计子目录数量 */
    public static final String COUNT_CHILDREN =
            "SELECT COUNT(1) FROM t_abi_publish_portal_directory" +
            " WHERE FPARENTID = ? AND FSPACEID = ?";

    /** 统计该目录下关联的发布记录数 */
    public static final String COUNT_RECORDS_BY_DIRECTORY =
            "SELECT COUNT(1) FROM t_abi_publish_record" +
            " WHERE FDIRECTORYID = ? AND FSPACEID = ?";

    /** 批量查询前缀 */
    public static final String BATCH_FIND_PREFIX =
            "SELECT " + COLUMNS + " FROM t_abi_publish_portal_directory WHERE ";

}
