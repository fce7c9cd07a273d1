/*
 * Keeps the SQL text for storing and querying macros in T_ABI_MACRO, their SQL bodies in
 * T_ABI_SQL_MACRO, their links to database infos through T_ABI_DBINFO_REF and T_ABI_DBINFO, and
 * their reference counts in T_ABI_MACRO_REF. Each ? is bound by position, so the column order in a
 * statement is the order its callers must set values in. Statements ending in IN need a
 * parenthesized list appended before they run. One statement holds %s markers for String.format,
 * and another holds a #1 token that must be replaced.
 */
package com.dornemex.abi.macro.dao;

/**
 * For example, UPDATE_MACRO takes name, description, type, multivalued flag, modifier and modify
 * time first, and the macro id last as the seventh value. The queries that join the summed
 * T_ABI_MACRO_REF counts use a left join, so a macro with no references still comes back, with
 * FTOTALREFTIME null.
 */
public class SQLConstant {

/**
* 保存基本宏
*/
public static final String SAVE_MARCO = "INSERT INTO T_ABI_MACRO (FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFYTIME) "
+ "VALUES (?,?,?,?,?,?,?,?,?,?) ";

/**
* 更新基本宏
*/
public static final String UPDATE_MACRO = "UPDATE T_ABI_MACRO SET FNAME=?, FDESC=?, FTYPE=?, FMULTIVALUED=?, FMODIFIERID=?, FMODIFYTIME=? "
+ "WHERE FID=? ";

/**
* 删除基本宏
*/
public static final String DELETE_MARCO = "DELETE FROM T_ABI_MACRO WHERE FID=? ";

/**
 * Deletes by the uid column rather than the id, so every row sharing that uid is removed.
 */
public static final String DELETE_MACRO_BY_UID = "DELETE FROM T_ABI_MACRO WHERE FUID=? ";

/**
* 按创建时间倒序查询所有宏的id和Uid
*/
public static final String LOAD_PAGE_INDEX_BY_UID = "SELECT FID, FUID FROM T_ABI_MACRO ORDER BY FCREATETIME DESC";

/**
* 根据基本宏的id查询个人宏
*/
public static final String LOAD_MACRO_BY_FID = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID FROM T_ABI_MACRO WHERE FID=? ORDER BY FCREATETIME ";

/**
* 根据基本宏的Uid查询个人宏
*/
public static final String LOAD_MACRO_BY_UID = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID FROM T_ABI_MACRO WHERE FUID=? ORDER BY FCREATETIME ";

/**
* 根据基本宏的Uid列表查询个人宏
*/
public static final String LOAD_MACRO_BY_UIDS = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID, FMODIFIERID FROM T_ABI_MACRO WHERE FUID IN ";

/**
* 根据基本宏的Uid列表查询个人宏
*/
public static final String LOAD_MACRO_BY_MULTI_FUID = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME "
+ "FROM ((T_ABI_MACRO M LEFT JOIN T_ABI_DBINFO_REF DR ON M.FID = DR.FFROMID) LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID) "
+ "WHERE M.FUID IN ";

/**
* 根据基本宏的name查询个人宏
*/
public static final String LOAD_MACRO_BY_FNAME = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID FROM T_ABI_MACRO WHERE FNAME=? ";

/**
 * Needs a parenthesized list of names appended after IN; unlike LOAD_MACRO_BY_FNAME, it can match
 * several macros in one call.
 */
public static final String LOAD_MACRO_BY_MULTI_NAME = "SELECT FID, FUID, FNAME, FDESC, FTYPE, FMULTIVALUED, FCREATORID "
+ "FROM T_ABI_MACRO WHERE FNAME IN ";

/**
* 获取所有宏的Id
*/
public static final String LOAD_MACROS_ID = "SELECT M.FID FROM T_ABI_MACRO M ";

/**
* 获取宏的类型
*/
public static final String LOAD_MACROS_TYPE = "SELECT FID, FTYPE FROM T_ABI_MACRO WHERE FID IN ";

/**
* 获取所有宏的总条数
*/
public static final String LOAD_MACROS_COUNT = "SELECT COUNT(1) macro_count FROM T_ABI_MACRO M ";

/**
* 分页获取宏及其引用次数
*/
public static final String LOAD_SEGMENT_MACROS_WITH_REF = "SELECT TOP %s,%s M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME " +
"FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID ";

/**
* 获取所有宏及其引用次数
*/
public static final String LOAD_ALL_MACROS_WITH_REF = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME "
+ "FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID ORDER BY M.FCREATETIME desc";

/**
* 根据id列表获取宏及其引用次数
*/
public static final String LOAD_MACROS_WITH_REF_BY_IDS = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME "
+ "FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID  "
+ "WHERE M.FID IN ";

/**
* 根据Uid列表获取宏及其引用次数
*/
public static final String LOAD_MACROS_WITH_REF_BY_UIDS = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FCREATETIME, M.FMODIFIERID, M.FMODIFYTIME, R.FTOTALREFTIME "
+ "FROM T_ABI_MACRO M LEFT JOIN (SELECT FTOID, SUM(FREFTIME) AS FTOTALREFTIME FROM T_ABI_MACRO_REF GROUP BY FTOID) R ON M.FID = R.FTOID  "
+ "WHERE M.FUID IN ";

/**
* 保存SQL宏
*/
public static final String SAVE_SQL_MACRO = "INSERT INTO T_ABI_SQL_MACRO (FID, FMACROID, FSQLTYPE, FSQL) VALUES (?,?,?,?) ";

/**
* 更新SQL宏
*/
public static final String UPDATE_SQL_MACRO = "UPDATE T_ABI_SQL_MACRO SET FSQLTYPE=?, FSQL=? "
+ "WHERE FMACROID=? ";

/**
 * The left joins keep the macro row when it has no database info, leaving the D columns null. When
 * a macro has several linked infos, they give one row per info.
 */
public static final String LOAD_MACRO_AND_DB_BY_UID = "SELECT M.FUID, M.FMODIFIERID, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME "
+ "FROM (T_ABI_MACRO M LEFT JOIN T_ABI_DBINFO_REF DR ON M.FID = DR.FFROMID) LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID "
+ "WHERE M.FUID = ? ";

/**
* 删除SQL宏
*/
public static final String DELETE_SQL_MACRO_BY_MACROID = "DELETE FROM T_ABI_SQL_MACRO WHERE FMACROID=? ";

/**
* 根据基本宏的id查询SQL宏
*/
public static final String LOAD_SQL_MACRO_BY_MACROID = "SELECT M.FID, M.FUID, M.FNAME, M.FDESC, M.FTYPE, M.FMULTIVALUED, M.FCREATORID, M.FMODIFIERID, "
+ "S.FSQLTYPE, S.FSQL, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME "
+ "FROM ((T_ABI_MACRO M LEFT JOIN T_ABI_SQL_MACRO S ON M.FID = S.FMACROID) LEFT JOIN T_ABI_DBINFO_REF DR ON M.FID = DR.FFROMID) LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID "
+ "WHERE M.FID=? ";

/**
* 根据基本宏的id查询SQL宏
*/
public static final String LOAD_SQL_MACRO_INFO_BY_MACROID = "SELECT S.FMACROID, S.FSQLTYPE, S.FSQL, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME "
+ "FROM (T_ABI_SQL_MACRO S LEFT JOIN T_ABI_DBINFO_REF DR ON S.FMACROID = DR.FFROMID) LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID "
+ "WHERE S.FMACROID=? ";

/**
* 根据基本宏的id查询SQL宏
*/
public static final String LOAD_SQL_MACROS = "SELECT S.FMACROID, S.FSQLTYPE, S.FSQL, D.FID as FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME "
+ "FROM (T_ABI_SQL_MACRO S LEFT JOIN T_ABI_DBINFO_REF DR ON S.FMACROID = DR.FFROMID) LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID "
+ "WHERE S.FMACROID IN ";

/**
 * The text put in place of #1 becomes the whole WHERE condition, so it must be replaced before the
 * statement runs. The join to T_ABI_MACRO M lets that condition test macro columns, while the left
 * joins to the info tables keep SQL macros that have no database info.
 */
public static final String LOAD_SQL_MACROS_BY_UIDS = "SELECT S.FMACROID, S.FSQLTYPE, S.FSQL, D.FID AS FDBINFOFID, D.FCONTENT, D.FDBSOURCETYPE, D.FNAME AS FDBNAME "
+ "FROM T_ABI_SQL_MACRO S LEFT JOIN T_ABI_DBINFO_REF DR ON S.FMACROID = DR.FFROMID "
+ "LEFT JOIN T_ABI_DBINFO D ON DR.FTOID = D.FID LEFT JOIN T_ABI_MACRO M ON S.FMACROID = M.FID "
+ "WHERE #1 ";

/**
* 保存引用关系
*/
public static final String SAVE_REFERENCE = "INSERT INTO T_ABI_MACRO_REF (FID, FFROMID, FTOID, FTOPATH, FCREATORID, FREFTIME) VALUES (?,?,?,?,?,?) ";

/**
* 删除引用关系
*/
public static final String DELETE_REFERENCE_BY_FROMID = "DELETE FROM T_ABI_MACRO_REF WHERE FFROMID=? ";

/**
* 查询引用关系
*/
public static final String LOAD_REFERENCE_BY_TOID = "SELECT FID, FFROMID, FTOID, FCREATORID, FREFTIME "
+ "FROM T_ABI_MACRO_REF WHERE FTOID=? ";

/**
* 更新引用关系：根据路径TO_PATH更新TO_ID
*/
public static final String UPDATE_TOID_BY_TOPATH = "UPDATE T_ABI_MACRO_REF SET FTOID=? WHERE FTOPATH=? ";

/**
* 统计基本宏所有引用次数
*/
public static final String COUNT_MACRO_REF_TIME = "SELECT SUM(FREFTIME) macro_sum FROM T_ABI_MACRO_REF WHERE FTOID IN ";

}
