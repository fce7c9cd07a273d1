/*
 * Holds the SQL text for three tables: data table definitions, table source definitions and table
 * structure files. Definition and source content is stored as ordered chunks, one row per
 * FCONTENTINDEX, and every load sorts by that index ascending so the FCONTENT values can be joined
 * back into one text. A data table row points at its source through FSOURCEID, and the count of
 * other table ids sharing a source shows whether anything else still uses it. The structure file
 * selects all read the same nine columns in the same order, so one row mapping fits each of them.
 * The class is package-private, so only the dao.impl package can use these constants.
 */
package com.dornemex.abi.table.dao.impl;

/**
 * 数据表 DAO 的 SQL 常量。
 */
class DataTableSqlContant {

    /** 数据表定义表名 */
    public static final String T_ABI_DATA_TABLE = "T_ABI_DATA_TABLE";
    /** 表数据来源定义表名 */
    public static final String T_ABI_TABLE_SOURCE = "T_ABI_TABLE_SOURCE";

    /** 插入数据表定义一行 */
    public static final String INSERT_DATA_TABLE =
            "INSERT INTO " + T_ABI_DATA_TABLE + " (FID, FTABLEID, FTYPE, FSOURCEID, FCONTENTINDEX, FCONTENT) VALUES (?,?,?,?,?,?)";

    /** 根据 tableId 加载数据表定义内容（拼接） */
    public static final String LOAD_DATA_TABLE_BY_TABLEID =
            "SELECT FCONTENT FROM " + T_ABI_DATA_TABLE + " WHERE FTABLEID = ? ORDER BY FCONTENTINDEX ASC";

    /** 根据 tableId、sourceId 加载数据表定义内容（拼接） */
    public static final String LOAD_DATA_TABLE_BY_TABLEID_AND_SOURCEID =
            "SELECT FCONTENT FROM " + T_ABI_DATA_TABLE + " WHERE FTABLEID = ? AND FSOURCEID = ? ORDER BY FCONTENTINDEX ASC";

    /** 根据 tableId 删除数据表定义 */
    public static final String DELETE_DATA_TABLE_BY_TABLEID =
            "DELETE FROM " + T_ABI_DATA_TABLE + " WHERE FTABLEID = ?";

    /** 根据 tableId、sourceId 删除数据表定义 */
    public static final String DELETE_DATA_TABLE_BY_TABLEID_AND_SOURCEID =
            "DELETE FROM " + T_ABI_DATA_TABLE + " WHERE FTABLEID = ? AND FSOURCEID = ?";

    /** 根据类型查询所有去重的表 ID */
    public static final String FIND_DATA_TABLE_IDS_BY_TYPE =
            "SELECT DISTINCT FTABLEID FROM " + T_ABI_DATA_TABLE + " WHERE FTYPE = ?";

    /** 插入表数据来源定义一行 */
    public static final String INSERT_TABLE_SOURCE =
            "INSERT INTO " + T_ABI_TABLE_SOURCE + " (FID, FTABLESOURCEID, FTYPE, FCONTENTINDEX, FCONTENT) VALUES (?,?,?,?,?)";

    /** 根据 sourceId 加载表数据来源定义内容（拼接） */
    public static final String LOAD_TABLE_SOURCE_BY_SOURCEID =
            "SELECT FCONTENT FROM " + T_ABI_TABLE_SOURCE + " WHERE FTABLESOURCEID = ? ORDER BY FCONTENTINDEX ASC";

    /** 根据 sourceId 删除表数据来源定义 */
    public static final String DELETE_TABLE_SOURCE_BY_SOURCEID =
            "DELETE FROM " + T_ABI_TABLE_SOURCE + " WHERE FTABLESOURCEID = ?";

    /** 根据 tableId 去重查询关联的 source ID 列表 */
    public static final String FIND_SOURCE_IDS_BY_TABLEID =
            "SELECT DISTINCT FSOURCEID FROM " + T_ABI_DATA_TABLE + " WHERE FTABLEID = ?";

    /** 统计除指定 tableId 外，同一 sourceId 关联的其他表数量 */
    public static final String COUNT_OTHER_TABLE_IDS_BY_TABLE_SOURCE_ID =
            "SELECT COUNT(DISTINCT FTABLEID) FROM " + T_ABI_DATA_TABLE +
            " WHERE FSOURCEID = ? AND FTABLEID <> ?";

    /** 根据类型查询所有去重的 source ID */
    public static final String FIND_TABLE_SOURCE_IDS_BY_TYPE =
            "SELECT DISTINCT FTABLESOURCEID FROM " + T_ABI_TABLE_SOURCE + " WHERE FTYPE = ?";

    /** 统计指定 sourceId 的行数 */
    public static final String EXISTS_TABLE_SOURCE_BY_SOURCEID =
            "SELECT COUNT(1) FROM " + T_ABI_TABLE_SOURCE + " WHERE FTABLESOURCEID = ?";

    // ==================== 表结构文件 ====================

    /** 表结构文件表名 */
    public static final String T_ABI_DATA_TABLE_FILE = "T_ABI_DATA_TABLE_FILE";

    /** 插入表结构文件 */
    public static final String INSERT_DATA_TABLE_FILE =
            "INSERT INTO " + T_ABI_DATA_TABLE_FILE +
            " (FID, FRESOURCEID, FTYPE, FDBTYPE, FDBNAME, FTABLENAME, FSUBTABLENAME, FCREATETIME, FMODIFIEDTIME)" +
            " VALUES (?,?,?,?,?,?,?,?,?)";

    /** 根据 ID 查询表结构文件 */
    public static final String SELECT_DATA_TABLE_FILE_BY_ID =
            "SELECT FID, FRESOURCEID, FTYPE, " +
            "FDBTYPE, FDBNAME, " +
            "FTABLENAME, FSUBTABLENAME, " +
            "FCREATETIME, FMODIFIEDTIME" +
            " FROM " + T_ABI_DATA_TABLE_FILE +
            " WHERE FID = ?";

    /** 根据资源ID查询表结构文件列表 */
    public static final String SELECT_DATA_TABLE_FILE_BY_RESOURCE_ID =
            "SELECT FID, FRESOURCEID, FTYPE, " +
            "FDBTYPE, FDBNAME, " +
            "FTABLENAME, FSUBTABLENAME, " +
            "FCREATETIME, FMODIFIEDTIME" +
            " FROM " + T_ABI_DATA_TABLE_FILE +
            " WHERE FRESOURCEID = ?";

    /** 根据类型查询表结构文件列表 */
    public static final String SELECT_DATA_TABLE_FILE_BY_TYPE =
            "SELECT FID, FRESOURCEID, FTYPE, " +
            "FDBTYPE, FDBNAME, " +
            "FTABLENAME, FSUBTABLENAME, " +
            "FCREATETIME, FMODIFIEDTIME" +
            " FROM " + T_ABI_DATA_TABLE_FILE +
            " WHERE FTYPE = ?";

    /** 根据数据库类型查询表结构文件列表 */
    public static final String SELECT_DATA_TABLE_FILE_BY_DBTYPE =
            "SELECT FID, FRESOURCEID, FTYPE, " +
            "FDBTYPE, FDBNAME, " +
            "FTABLENAME, FSUBTABLENAME, " +
            "FCREATETIME, FMODIFIEDTIME" +
            " FROM " + T_ABI_DATA_TABLE_FILE +
            " WHERE FDBTYPE = ?";

    /** 更新表结构文件 */
    public static final String UPDATE_DATA_TABLE_FILE =
            "UPDATE " + T_ABI_DATA_TABLE_FILE +
            " SET FRESOURCEID = ?" +
            ", FTYPE = ?" +
            ", FDBTYPE = ?" +
            ", FDBNAME = ?" +
            ", FTABLENAME = ?" +
            ", FSUBTABLENAME = ?" +
            ", FMODIFIEDTIME = ?" +
            " WHERE FID = ?";

    /** 根据 ID 删除表结构文件 */
    public static final String DELETE_DATA_TABLE_FILE_BY_ID =
            "DELETE FROM " + T_ABI_DATA_TABLE_FILE + " WHERE FID = ?";

    /** 根据资源ID删除表结构文件 */
    public static final String DELETE_DATA_TABLE_FILE_BY_RESOURCE_ID =
            "DELETE FROM " + T_ABI_DATA_TABLE_FILE + " WHERE FRESOURCEID = ?";

    /** 检查表结构文件是否存在 */
    public static final String EXISTS_DATA_TABLE_FILE_BY_RESOURCE_ID =
            "SELECT COUNT(1) FROM " + T_ABI_DATA_TABLE_FILE + " WHERE FRESOURCEID = ?";

    /** 根据资源ID查询最大修改时间 */
    public static final String SELECT_MAX_MODIFIED_TIME_BY_RESOURCE_ID =
            "SELECT MAX(FMODIFIEDTIME) FROM " + T_ABI_DATA_TABLE_FILE +
            " WHERE FRESOURCEID = ?";

    // ==================== 表定义树列表查询 ====================

    /**
     * 查询某个主题下所有表源。
     * <p>
     * 关联 T_ABI_DATA_TABLE（定义内容）和 T_ABI_TABLE_SOURCE（数据集来源），
     * 返回表的摘要信息用于渲染表定义树。
     */
    public static final String LIST_SOURCE_TABLE_SUMMARY_BY_SUBJECT_ID =
            "SELECT R.FID AS TABLEID, R.FNAME AS TABLENAME, R.FTYPE AS RESOURCETYPE, " +
            "TS.FTABLESOURCEID AS SOURCEID, TS.FTYPE AS SOURCETYPE " +
            "FROM T_ABI_RESOURCE R " +
            "INNER JOIN " + T_ABI_DATA_TABLE + " DT ON DT.FTABLEID = R.FID " +
            "LEFT JOIN " + T_ABI_TABLE_SOURCE + " TS ON TS.FTABLESOURCEID = DT.FSOURCEID " +
            "WHERE R.FSUBJECTID = ? AND R.FTYPE IN ('0','1') " +
            "GROUP BY R.FID, R.FNAME, R.FTYPE, R.FCREATETIME, TS.FTABLESOURCEID, TS.FTYPE " +
            "ORDER BY R.FCREATETIME DESC";

    /**
     * 批量查询表数据来源定义内容的 SQL 前缀，IN 子句参数由调用方拼接。
     */
    public static final String BATCH_LOAD_TABLE_SOURCE_PREFIX =
            "SELECT FTABLESOURCEID, FCONTENT FROM " + T_ABI_TABLE_SOURCE + " WHERE FTABLESOURCEID IN (";

    /**
     * Closes the IN list opened by BATCH_LOAD_TABLE_SOURCE_PREFIX, so the caller puts one
     * placeholder per id between the two parts. For example, two ids give "... WHERE
     * FTABLESOURCEID IN (" + "?,?" + ") ORDER BY ...". Sorting by source id first and then by
     * chunk index makes all rows of one source arrive together and in chunk order. Each source's
     * FCONTENT can then be joined while scanning, starting a new text whenever FTABLESOURCEID
     * changes.
     */
    public static final String BATCH_LOAD_TABLE_SOURCE_SUFFIX =
            ") ORDER BY FTABLESOURCEID, FCONTENTINDEX ASC";
}
