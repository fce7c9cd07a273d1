/*
 * Package-private holder of SQL text for dashboard content, reference and reference-content
 * tables. Each ? is bound in order by the caller. Constants ending in "WHERE " have no
 * placeholders and need a condition appended before use. Content queries sort by FContentIndex
 * ascending, so stored pieces come back in index order.
 */
package com.dornemex.abi.dashboard.dao;

/**
 * 仪表盘相关SQL语句常量
 */
class SqlContant {

    // 插入仪表盘内容数据
    public static final String DELETE_DASHBOARD_CONTENT_BY_DSBID = "DELETE FROM T_ABI_Dsb_Content WHERE FDsbID=?";
    /**
     * Ends at WHERE; the caller supplies the id condition.
     */
    public static final String DELETE_DASHBOARD_CONTENT_BY_DSBIDS = "DELETE FROM T_ABI_DSB_CONTENT WHERE ";
    /**
     * Four values bound in the listed column order, FContent last.
     */
    public static final String INSERT_DASHBOARD_CONTENT = "INSERT INTO T_ABI_Dsb_Content "
            + "(FID,FDsbID,FContentIndex,FContent)" + " VALUES(?,?,?,?)";

    // 插入仪表盘和主题关联数据
    public static final String DELETE_DASHBOARD_REF_BY_DSBID = "DELETE FROM T_ABI_Dsb_REF WHERE FDSBID=? AND FUID=?";
    /**
     * Six values; FUID comes before FDsbID in the binding order.
     */
    public static final String INSERT_DASHBOARD_REF = "INSERT INTO T_ABI_Dsb_REF "
            + "(FID,FUID,FDsbID,FRefToID,FFullPath,FRefType)" + " VALUES(?,?,?,?,?,?)";

    // 插入仪表盘内容对应主题关联数据
    public static final String DELETE_DASHBOARD_REF_CONTENT_BY_DSBID = "DELETE FROM T_ABI_Dsb_REF_CONTENT WHERE FDSBID=? AND FREFUID=?";
    /**
     * Five values with FDSBID bound last, after FContent.
     */
    public static final String INSERT_DASHBOARD_REF_CONTENT = "INSERT INTO T_ABI_Dsb_REF_CONTENT "
            + "(FID,FRefUID,FContentIndex,FContent,FDSBID)" + " VALUES(?,?,?,?,?)";
    
    /**
     * DISTINCT yields each referenced id once even when several rows point to it.
     */
    public final static String SELECT_DSB_RETALIVE_THEME =
            "SELECT DISTINCT FREFTOID FROM T_ABI_DSB_REF WHERE FDSBID = ? AND FREFTYPE = ?";    

    //加载仪表盘内容数据
    public static final String LOAD_DASHBOARD_CONTENT = "SELECT FCONTENT FROM T_ABI_Dsb_Content WHERE FDSBID=? ORDER BY FCONTENTINDEX ASC";

    //加载仪表盘内容主题数据
    public static final String LOAD_SCHEMA_CONTENT = "SELECT FCONTENT FROM T_ABI_Dsb_Ref_Content WHERE FREFUID=? AND FDSBID=? ORDER BY FCONTENTINDEX ASC";
    /**
     * Publish variant keyed by FPUBLISHID instead of a dashboard id.
     */
    public static final String LOAD_PUB_SCHEMA_CONTENT = "SELECT FCONTENT FROM t_abi_pub_dsb_ref_cont WHERE FREFUID=? AND FPUBLISHID=? ORDER BY FCONTENTINDEX ASC";
    /**
     * Keyed by FSOURCEID instead of a dashboard id.
     */
    public static final String LOAD_TP_SCHEMA_CONTENT = "SELECT FCONTENT FROM t_abi_tp_dsb_ref_cont WHERE FREFUID = ? and FSOURCEID = ? ORDER BY FCONTENTINDEX ASC";
    
    // 查找仪表盘关联数据
    public static final String SELECT_DASHBOARD_REF = "SELECT FID, FUID,FRefToId,FFullPath,FRefType,FDSBID "
        + " FROM T_ABI_Dsb_Ref WHERE FDSBID=?";
    
    /**
     * Open-ended; the caller appends the filter.
     */
    public static final String SELECT_DASHBOARD_REF_LIST = "SELECT FID, FUID,FREFTOID,FFULLPATH,FREFTYPE,FDSBID "
        + " FROM T_ABI_DSB_REF WHERE ";

    // 查找仪表盘关联数据
    public static final String SELECT_PUB_DASHBOARD_REF = "SELECT FID, FUID,FRefToId,FFullPath,FRefType " +
            " FROM T_ABI_PUB_DSB_REF where FPUBLISHID = ?";

    /**
     * FREFUID is aliased to FUID so rows read like those of the other reference queries.
     */
    public static final String SELECT_TP_DASHBOARD_REF ="SELECT FID,FREFUID AS FUID,FRefToId,FFullPath,FRefType " +
            " FROM t_abi_tp_dsb_ref where fsourceid =?";
    
    public static final String SELECT_DASHBOARD_REF_BY_UID_AND_DSBID = "SELECT FID, FUID,FRefToId,FFullPath,FRefType "
            + " FROM T_ABI_Dsb_Ref WHERE FDSBID=? AND FUID = ?";

    // 删除仪表盘关联数据
    public static final String DELETE_ALL_DASHBOARD_REF_BY_DSBID = "DELETE FROM T_ABI_Dsb_REF WHERE FDSBID=?";
    /**
     * Open-ended; the caller appends the filter.
     */
    public static final String DELETE_ALL_DASHBOARD_REF_BY_DSBIDS = "DELETE FROM T_ABI_DSB_REF WHERE ";

    // 删除关联的仪表盘内容
    public static final String DELETE_ALL_DASHBOARD_REF_CONTENT_BY_DSBID = "DELETE FROM T_ABI_Dsb_REF_CONTENT WHERE FDSBID=? ";
    /**
     * Open-ended; the caller appends the filter.
     */
    public static final String DELETE_ALL_DASHBOARD_REF_CONTENT_BY_DSBIDS = "DELETE FROM T_ABI_DSB_REF_CONTENT WHERE ";
    
    public static final String UPDATE_REF_INFO = "UPDATE T_ABI_Dsb_REF SET FREFTOID = ?, FFULLPATH = ? WHERE FUID = ? AND FDSBID = ?";
    
    
    /**
     * The WHERE test on theme.FUserId drops rows without a matching theme, so the left join acts
     * as an inner join. Paths that are null or a single space are skipped, as is the one excluded
     * reference type.
     */
    public static final String LOAD_FULLPATH_NOT_NULL_REF = "" +
            "SELECT FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_Ref DSBREF " +
            "left join T_ABI_Theme theme on DSBREF.FDsbId = theme.FId " +
            "WHERE theme.FUserId=? AND DSBREF.FFullPath is not null AND DSBREF.FFullPath !=' ' AND DSBREF.FRefType != ?";

    /**
     * One FID row per reference to the given id, so the row count is the number of references.
     */
    public static final String LOAD_IMAGE_REF_TIMES = "" +
            "SELECT FID FROM T_ABI_Dsb_REF " +
            "WHERE FRefToId = ?";

    /**
     * FRefType uses LIKE, so the bound type may contain % or _ wildcards.
     */
    public final static String LOAD_REF_INFO_BY_REFTOID_AND_USERID =
        "SELECT R.FID,FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R "
            + "left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FRefToId = ? AND R.FRefType LIKE ? AND TH.FUserId = ?";
    
    /**
     * With no theme column in WHERE, the left join keeps references that have no matching theme.
     */
    public final static String LOAD_REF_INFO_BY_REFTOID =
        "SELECT R.FID,FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R "
            + "left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FRefToId = ? AND R.FRefType LIKE ?";
    
    public final static String LOAD_REF_INFO_BY_FULLPATH_AND_USERID =
        "SELECT FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R "
        + "left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FFullPath = ? AND R.FRefType LIKE ? AND TH.FUserId = ?";
    
    public final static String LOAD_REF_INFO_BY_FULLPATH =
        "SELECT FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF R "
        + "left join T_ABI_THEME TH ON R.FDsbId = TH.FID WHERE R.FFullPath = ? AND R.FRefType LIKE ?";
    /**
     * References of a single dashboard, without FID.
     */
    public final static String LOAD_SCHEMA_REF =
        "SELECT FUID,FRefToId,FFullPath,FRefType FROM T_ABI_Dsb_Ref WHERE FDsbId = ?";
    /**
     * Published copy of the same lookup.
     */
    public final static String LOAD_PUB_SCHEMA_REF =
            "SELECT FUID,FRefToId,FFullPath,FRefType FROM T_ABI_PUB_DSB_REF WHERE fpublishid = ?";

    /**
     * FREFUID aliased to FUID, as in SELECT_TP_DASHBOARD_REF.
     */
    public final static String LOAD_TP_SCHEMA_REF =
        "SELECT FREFUID AS FUID,FREFTOID,FFULLPATH,FREFTYPE FROM T_ABI_TP_DSB_REF WHERE fsourceid=?";

    public final static String DELETE_SCHEMA_REF =
            "DELETE FROM T_ABI_Dsb_Ref WHERE FDSBID = ?";
    /**
     * Updates one reference row by FID.
     */
    public final static String UPDATE_OUT_SIDEREF_INFO = "UPDATE T_ABI_Dsb_REF SET FRefToId = ?, FFullPath = ? WHERE FID = ?";

    /**
     * Matches only rows whose FRefToId is a single space and whose type equals the bound value
     * exactly.
     */
    public static final String LOAD_REF_INFO_BY_FULLPATH_AND_WIDTHOUT_USERID ="" +
            "SELECT FId,FUID,FRefToId,FFullPath,FRefType,FDsbId "+
            "FROM T_ABI_Dsb_REF WHERE FFullPath = ? AND FRefToId =' ' AND FRefType = ?";

    /**
     * Same statement text as UPDATE_REF_FULLPATH_BY_ID; both bind the new id, the path, then FId.
     */
    public static final String UPDATE_REF_REFTOID_BY_ID ="UPDATE T_ABI_Dsb_REF SET FRefToId = ?, FFullPath = ? WHERE FId = ?";
    /**
     * Exact type match, unlike the LIKE-based lookups.
     */
    public static final String LOAD_REF_INFO_BY_REFTOID_AND_REFTYPE ="SELECT FId, FUID,FRefToId,FFullPath,FRefType,FDsbId FROM T_ABI_Dsb_REF WHERE FRefToId = ? AND FRefType = ?";
    /**
     * Binds FRefToId, FFullPath, then FId.
     */
    public static final String UPDATE_REF_FULLPATH_BY_ID ="UPDATE T_ABI_Dsb_REF SET FRefToId = ?, FFullPath = ? WHERE FId = ?";
}
