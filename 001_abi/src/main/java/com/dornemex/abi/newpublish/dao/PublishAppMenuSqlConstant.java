/*
 * SQL for t_abi_publish_app_menu, where each row belongs to one publish record through FRECORDID
 * and stores a menu path as ID/number pairs for cloud, app and two menu levels. The single-record
 * statements match on FRECORDID. The two prefixes end with WHERE, so the caller must append a
 * condition before running them. The distinct-path query joins the record table so it can filter
 * by space, which this table does not store.
 */
package com.dornemex.abi.newpublish.dao;

/**
 * 发布应用菜单相关 SQL 常量
 *
 */
public class PublishAppMenuSqlConstant {

    public static final String T_ABI_PUBLISH_APP_MENU = "t_abi_publish_app_menu";

    public static final String COLUMNS =
            "FID, FRECORDID, FCLOUDID, FCLOUDNUMBER, FAPPID, FAPPNUMBER, " +
            "FAPPMENUID, FAPPMENUNUMBER, FAPPMENUID2, FAPPMENUNUMBER2";

    /**
     * The ten placeholders follow COLUMNS order, with FID first and FRECORDID second.
     */
    public static final String INSERT =
            "INSERT INTO t_abi_publish_app_menu (" + COLUMNS + ") " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String FIND_BY_RECORD_ID =
            "SELECT " + COLUMNS + " FROM t_abi_publish_app_menu WHERE FRECORDID = ?";

    /**
     * Binds the eight path columns in order and FRECORDID last; every level is overwritten, so a
     * level left unchanged must still be bound with its current value.
     */
    public static final String UPDATE_MENU_PATH =
            "UPDATE t_abi_publish_app_menu " +
            "SET FCLOUDID = ?, FCLOUDNUMBER = ?, FAPPID = ?, FAPPNUMBER = ?, " +
            "FAPPMENUID = ?, FAPPMENUNUMBER = ?, FAPPMENUID2 = ?, FAPPMENUNUMBER2 = ? " +
            "WHERE FRECORDID = ?";

    public static final String DELETE_BY_RECORD_ID =
            "DELETE FROM t_abi_publish_app_menu WHERE FRECORDID = ?";

    public static final String BATCH_DELETE_PREFIX =
            "DELETE FROM t_abi_publish_app_menu WHERE ";

    public static final String BATCH_FIND_PREFIX =
            "SELECT " + COLUMNS + " FROM t_abi_publish_app_menu WHERE ";

    /**
     * DISTINCT covers only the four ID columns, so many records on the same path give one row, and
     * the number columns are not returned.
     */
    public static final String FIND_DISTINCT_MENU_PATHS_BY_SPACE =
            "SELECT DISTINCT am.FCLOUDID, am.FAPPID, am.FAPPMENUID, am.FAPPMENUID2 " +
            "FROM t_abi_publish_app_menu am " +
            "INNER JOIN t_abi_publish_record r ON am.FRECORDID = r.FID " +
            "WHERE r.FSPACEID = ?";

}
