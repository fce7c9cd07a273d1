package com.dornemex.abi.collaboration.dao;

/**
 * 协作相关的SQL常量，用于Dao类的Java方法中的sql statement
 * 
 */
public class CollaborationSqlConstant {
    
    /**
     * Table of collaboration spaces. The other tables below point at its FID through their
     * FSPACEID columns.
     */
    public static final String T_ABI_COLLABORATION_SPACE = "T_ABI_COLLABORATION_SPACE";
    
    /**
     * Eight placeholders, bound in the listed column order from FID through FMODIFIEDTIME.
     */
    public static final String INSERT_COLLABORATION_SPACE =
        "INSERT INTO T_ABI_COLLABORATION_SPACE (FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME) VALUES (?,?,?,?,?,?,?,?)";
    
    /**
     * 查询所有协作空间信息
     * SELECT FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM
     * T_ABI_COLLABORATION_SPACE
     */
    public static final String QUERY_COLLABORATION_SPACE =
        "SELECT FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_COLLABORATION_SPACE";
    
    /** 按空间名称查询空间id */
    public static final String QUERY_SPACEID_BY_NAME =
        "SELECT FID FROM T_ABI_COLLABORATION_SPACE WHERE FSPACETYPE = 0 AND FNAME = ?";
    
    /** 按空间名称查询当前用户有权限的协作空间 */
    public static final String QUERY_AUTHED_SPACEID_BY_NAME =
        "SELECT T1.FID FROM T_ABI_COLLABORATION_SPACE T1 LEFT JOIN T_ABI_COLLABORATION_MEMBER T2 ON T1.FID = T2.FSPACEID "
        + "WHERE T1.FSPACETYPE = 0 AND T1.FNAME = ? AND ((T2.FMEMBERTYPE = '0' AND T2.FMEMBERID = ?) #ROLEIDS)";
    
    /**
     * 更新协作空间信息
     * UPDATE T_ABI_COLLABORATION_SPACE SET FNAME=?, FDESCRIPTION=?, FMODIFIERID=?, FMODIFIEDTIME=?
     * WHERE FID = ? AND FCREATORID = ?
     */
    public static final String UPDATE_COLLABORATION_SPACE =
        "UPDATE T_ABI_COLLABORATION_SPACE SET FNAME=?, FDESCRIPTION=?, FMODIFIERID=?, FMODIFIEDTIME=? WHERE FID = ? AND FCREATORID = ?";
    
    /**
     * Deletes only the space row. Member rows and default-space rows that point at it through
     * FSPACEID are removed by their own statements.
     */
    public static final String DELETE_COLLABORATION_SPACE =
        "DELETE FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?";
    
    /**
     * 根据spaceId查询协作空间信息
     * SELECT FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM
     * T_ABI_COLLABORATION_SPACE WHERE FID = ?
     */
    public static final String QUERY_COLLABORATION_SPACE_BY_SPACEID =
        "SELECT FID, FNAME, FSPACETYPE, FDESCRIPTION, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME FROM T_ABI_COLLABORATION_SPACE WHERE FID = ? ";
    
    /**
     * Yields a single row; read its TOTAL column. A value of 0 means no space has that id.
     */
    public static final String CHECK_SPACE_EXIST =
        "SELECT COUNT(1) AS TOTAL FROM T_ABI_COLLABORATION_SPACE WHERE FID = ?";
    
    /**
     * 查询所有协作空间名称
     * SELECT FID, FNAME, FCREATORID
     * FROM T_ABI_COLLABORATION_SPACE WHERE FSPACETYPE = 0
     */
    public static final String QUERY_COLLABORATION_SPACE_NAMES =
        "SELECT FID, FNAME, FCREATORID FROM T_ABI_COLLABORATION_SPACE WHERE FSPACETYPE = 0";
    
    /**
     * 根据id查询所有协作空间名称
     * SELECT FID, FNAME FROM T_ABI_COLLABORATION_SPACE WHERE #IN_CLAUSE
     */
    public static final String QUERY_COLLABORATION_SPACE_NAME_BY_IDS =
        "SELECT FID, FNAME FROM T_ABI_COLLABORATION_SPACE WHERE #IN_CLAUSE";
    
    /**
     * 查询所有可以迁移的协作空间名称
     * SELECT DISTINCT T1.FID, T1.FNAME, T1.FCREATORID FROM T_ABI_COLLABORATION_SPACE T1 LEFT JOIN
     * T_ABI_COLLABORATION_MEMBER T2 ON T1.FID = T2.FSPACEID
     * WHERE T1.FSPACETYPE = 0 AND T2.FCOLLABORATONROLETYPE IN (1, 2) AND (
     * (T2.FMEMBERTYPE = '0' AND T2.FMEMBERID = ?) #ROLEIDS
     * )
     */
    public static final String QUERY_EXPORTABLE_COLLABORATION_SPACES =
        "SELECT DISTINCT T1.FID, T1.FNAME, T1.FCREATORID "
            + " FROM T_ABI_COLLABORATION_SPACE T1 LEFT JOIN T_ABI_COLLABORATION_MEMBER T2 ON T1.FID = T2.FSPACEID "
            + " WHERE T1.FSPACETYPE = 0 AND T2.FCOLLABORATONROLETYPE IN (1, 2) AND ((T2.FMEMBERTYPE = '0' AND T2.FMEMBERID = ?) #ROLEIDS) ";
    
    /**
     * Maps a user, stored in FID, to that user's default space, stored in FSPACEID.
     */
    public static final String T_ABI_DEFAULT_SPACE = "T_ABI_DEFAULT_SPACE";
    
    /**
     * 根据用户ID查询用户的默认空间
     * SELECT CS.FID AS FSPACEID, CS.FNAME AS FNAME, CS.FSPACETYPE AS FSPACETYPE,
     *        CS.FDESCRIPTION AS FDESCRIPTION, CS.FCREATORID AS FCREATORID, CS.FCREATETIME AS FCREATETIME,
     *        CS.FMODIFIERID AS FMODIFIERID, CS.FMODIFIEDTIME AS FMODIFIEDTIME
     * FROM T_ABI_DEFAULT_SPACE DS
     * LEFT JOIN T_ABI_COLLABORATION_SPACE CS ON CS.FID = DS.FSPACEID
     * WHERE DS.FID = ?
     */
    public static final String QUERY_USER_DEFAULT_SPACE_BY_USERID =
        "SELECT CS.FID AS FSPACEID, CS.FNAME AS FNAME, CS.FSPACETYPE AS FSPACETYPE, CS.FDESCRIPTION AS FDESCRIPTION, CS.FCREATORID AS FCREATORID, CS.FCREATETIME AS FCREATETIME, CS.FMODIFIERID AS FMODIFIERID, CS.FMODIFIEDTIME AS FMODIFIEDTIME "
            + " FROM T_ABI_DEFAULT_SPACE DS "
            + " LEFT JOIN T_ABI_COLLABORATION_SPACE CS ON CS.FID = DS.FSPACEID "
            + " WHERE DS.FID = ?";
    
    /**
     * Bind the user id first, then the space id.
     */
    public static final String INSERT_USER_DEFAULT_SPACE =
        "INSERT INTO T_ABI_DEFAULT_SPACE (FID, FSPACEID) VALUES (?, ?)";
    
    /**
     * The bind order is the reverse of the insert: space id first, then user id.
     */
    public static final String UPDATE_USER_DEFAULT_SPACE = "UPDATE T_ABI_DEFAULT_SPACE SET FSPACEID = ? WHERE FID = ?";
    
    /**
     * Keyed by space, not by user. This clears the default of every user whose default is that
     * space.
     */
    public static final String DELETE_USER_DEFAULT_SPACE = "DELETE FROM T_ABI_DEFAULT_SPACE WHERE FSPACEID = ?";
    
    /** 协作空间成员表名称 */
    public static final String T_ABI_COLLABORATION_MEMBER = "T_ABI_COLLABORATION_MEMBER";
    
    /**
     * INSERT INTO T_ABI_COLLABORATION_MEMBER (FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE)
     * VALUES (?,?,?,?,?)
     */
    public static final String INSERT_COLLABORATION_MEMBER =
        "INSERT INTO T_ABI_COLLABORATION_MEMBER (FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE) VALUES (?,?,?,?,?)";
    
    /**
     * 根据spaceId查询协作空间成员
     * SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER
     * WHERE FSPACEID = ?
     */
    public static final String QUERY_COLLABORATION_MEMBER_BY_SPACEID =
        "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
    
    /**
     * 根据当前用户id查询成员关联的所有协作空间
     * SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER
     * WHERE (FMEMBERTYPE = '0' AND FMEMBERID = ?)
     */
    public static final String QUERY_COLLABORATION_MEMBER_BY_USER =
        "SELECT FID, FSPACEID, FMEMBERID, FMEMBERTYPE, FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER "
            + "WHERE (FMEMBERTYPE = '0' AND FMEMBERID = ?)";
    
    /**
     * SELECT FID, FNAME, FSPACETYPE FROM T_ABI_COLLABORATION_SPACE WHERE FCREATORID = ? ORDER BY FCREATETIME DESC
     */
    public static final String QUERY_COLLABORATION_BY_CREATOR =
        "SELECT FID, FNAME, FSPACETYPE FROM T_ABI_COLLABORATION_SPACE WHERE FCREATORID = ? ORDER BY FCREATETIME DESC";
    
    /** 根据spaceId删除所有协作空间成员 */
    public static final String DELETE_COLLABORATION_MEMBER_BY_SPACE_ID =
        "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
    
    /** 更新协作空间成员协作角色 */
    public static final String UPDATE_COLLABORATION_MEMBER_ROLE_TYPE =
        "UPDATE T_ABI_COLLABORATION_MEMBER SET FCOLLABORATONROLETYPE = ? WHERE FSPACEID = ? AND FMEMBERID = ?";
    
    /**
     * Filters only by space, so it returns one role type per member row of the space. It carries
     * no member condition.
     */
    public static final String QUERY_USER_MEMBER_ROLE_TYPE = "SELECT FCOLLABORATONROLETYPE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? ";
    
    /** 协作锁表名称 */
    public static final String T_ABI_COLLABORATION_LOCK = "T_ABI_COLLABORATION_LOCK";
    
    /** 新增协作锁 */
    public static final String INSERT_COLLABORATION_LOCK =
            "INSERT INTO T_ABI_COLLABORATION_LOCK (FID, FRESOURCEID, FHOLDERID) VALUES (?,?,?)";
    
    /**
     * Both resource and holder must match, so this statement cannot release a lock held by another
     * holder.
     */
    public static final String DELETE_COLLABORATION_LOCK =
        "DELETE FROM T_ABI_COLLABORATION_LOCK WHERE FRESOURCEID = ? AND FHOLDERID = ?";
    
    /**
     * Ends with "IN " and no list. The caller must append a parenthesised placeholder list with
     * one "?" per id before executing. QUERY_COLLABORATION_LOCKS below follows the same pattern.
     */
    public static final String DELETE_COLLABORATION_LOCKS =
        "DELETE FROM T_ABI_COLLABORATION_LOCK WHERE FRESOURCEID IN ";
    
    /**
     * 根据resourceId查询协作锁
     * SELECT FID, FRESOURCEID, FHOLDERID FROM T_ABI_COLLABORATION_LOCK WHERE FRESOURCEID = ?
     */
    public static final String QUERY_COLLABORATION_LOCK =
        "SELECT FID, FRESOURCEID, FHOLDERID FROM T_ABI_COLLABORATION_LOCK WHERE FRESOURCEID = ?";
    
    /**
     * 根据resourceId查询协作锁列表
     * SELECT FID, FRESOURCEID, FHOLDERID FROM T_ABI_COLLABORATION_LOCK WHERE FRESOURCEID IN (?,?)
     */
    public static final String QUERY_COLLABORATION_LOCKS =
        "SELECT FID, FRESOURCEID, FHOLDERID FROM T_ABI_COLLABORATION_LOCK WHERE FRESOURCEID IN ";
    
    /** 根据spaceId更新协作空间创建人 */
    public static final String UPDATE_SPACE_USERID_BY_ID =
        "UPDATE T_ABI_COLLABORATION_SPACE SET FCREATORID = ?, FMODIFIERID = ? WHERE FID = ? ";
    
    /** 根据spaceId更新管理员 */
    public static final String UPDATE_SPACE_CREATOR_BY_SPACEID =
        "UPDATE T_ABI_COLLABORATION_MEMBER SET FMEMBERID = ? WHERE FSPACEID = ? AND FCOLLABORATONROLETYPE = 2";
    
    /** 根据spaceId删除转接人 */
    public static final String DELETE_USER_SPACE_MEMBERID_BY_ID =
        "DELETE FROM T_ABI_COLLABORATION_MEMBER WHERE FSPACEID = ? AND FMEMBERID = ? AND FMEMBERTYPE = '0' AND FCOLLABORATONROLETYPE <> 2";
    
    /**
     * 查询转移记录
     */
    public static final String QUERY_SPACE_HANDOVER_BY_USERID = "SELECT T1.FFROMUSERID, T1.FTOUSERID, T1.FCREATETIME, T2.FOPERATIONID, T2.FSOURCEID FROM T_ABI_HO_OPERATION T1 LEFT JOIN T_ABI_HO_SOURCE T2 ON T1.FID = T2.FOPERATIONID WHERE T1.FCREATETIME >= ? AND T1.FCREATETIME <= ? AND (T1.FFROMUSERID = ? OR T1.FTOUSERID = ?) AND T2.FSOURCETYPE = ? " + " ORDER BY T1.FCREATETIME ASC";
    
    /**
     * Ends with an open "IN " like the lock statements. It does not carry the #IN_CLAUSE token
     * used by QUERY_COLLABORATION_SPACE_NAME_BY_IDS, so the caller must append the placeholder
     * list.
     */
    public static final String QUERY_SPACE_NAME_BY_IDS = "SELECT FID, FNAME FROM T_ABI_COLLABORATION_SPACE WHERE FID IN ";
    
}
