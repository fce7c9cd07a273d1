/*
 * Holds SQL templates for a resource dashboard. Each row counts subjects (theme type '0'), DSBs
 * (theme type '1'), filtered publishes, and push plus email configs, either per user or per
 * collaboration space. LEFT JOINs with ISNULL turn a missing count into 0, and TOTAL adds the four
 * counts, so counts of 2, 0, 3 and 1 give 6. Callers fill the %s slots with String.format in
 * order: TOP offset and size first, then filter fragments appended after "1 = 1", and finally the
 * ORDER BY column and direction. They bind the ? marks as JDBC parameters.
 */
package com.dornemex.abi.manage.resourcestatistics.dao;

import com.dornemex.abi.manage.resourcestatistics.model.ResourceColumnEnum;

/**
 * The "#1" and "#" markers in the two user queries are not String.format specifiers, so the caller
 * must replace them with a condition before running those queries. QUERY_PUSH_CONFIG has two ?
 * marks, one for each side of its UNION ALL, and both take the same space id. QUERY_ALL_TYPE takes
 * eight %s values in this order: the leading TOP clause, then the publish, push, email, theme and
 * outer filters, and finally the ORDER BY column and direction. The ResourceColumnEnum values are
 * joined into its text when the class loads, so each branch writes a fixed FSOURCE literal.
 */
public class SqlConstant {
  /**
   * 查询资源看板分页数据
   */
  public static final String QUERY_RESOURCE_STASTICS =
      "SELECT    TOP %s,%s " + "	FUI.FUSERID , " + "	ISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM  , "
          + "	ISNULL(QT.FDSB, 0) AS DSBNUM  , " + "	ISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM  , "
          + "	ISNULL(FFS.FSUM, 0) AS PUSHCONFIGNUM  , "
          + "   (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as TOTAL FROM "
          + "(SELECT FUSERID FROM ("
          + "SELECT FUSERID FROM T_ABI_THEME "
          + " UNION SELECT FCREATORID FROM T_ABI_PUBLISH "
          + " UNION SELECT FUSERID FROM T_ABI_PUSH_CONFIG_INFO "
          + " UNION SELECT FUSERID FROM T_ABI_PUB_EMAIL_CONF ) FAUI WHERE #1 ) FUI "
          + "LEFT JOIN (SELECT "
          + "	FUSERID , "
          + "	COUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT , "
          + "	COUNT(CASE WHEN FTYPE='1' THEN 1 ELSE NULL END) AS FDSB "
          + "FROM T_ABI_THEME "
          + "	GROUP BY FUSERID) QT ON QT.FUSERID = FUI.FUSERID " + " LEFT JOIN "
          + "	 (SELECT FCREATORID AS FUSERID , " + "	COUNT(FID) AS FPUBLISH FROM "
          + "	T_ABI_PUBLISH  " + "WHERE FSOURCE != 'extreport' "
          + "   AND FTYPE != '6' AND FTYPE != '2' OR (FTYPE = '2' AND FPATH = 'lightapp')"
          + "	GROUP BY FCREATORID) QP ON "
          + "	QP.FUSERID  = FUI.FUSERID LEFT JOIN "
          + " (SELECT FUSERID , "
          + "   SUM(SUM1) AS FSUM FROM (SELECT FUSERID , "
          + "	COUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO "
          + "	GROUP BY FUSERID UNION ALL SELECT FUSERID , "
          + "   COUNT(FID) AS SUM1 FROM "
          + "	T_ABI_PUB_EMAIL_CONF "
          + "   GROUP BY FUSERID) FPC "
          + "   GROUP BY FUSERID) FFS ON "
          + "   FFS.FUSERID = FUI.FUSERID ORDER BY %s %s ";

  /**
   * 查询空间看板分页数据
   */
  public static final String QUERY_SPACE_RESOURCE_STASTICS =
      "SELECT    TOP %s,%s   " +
          " C_SPACE.FCREATORID, " +
          "	C_SPACE.FSPACEID, " +
          "	C_SPACE.FNAME, " +
          "	C_SPACE.FSPACETYPE, " +
          "	ISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM  , " +
          "	ISNULL(QT.FDSB, 0) AS DSBNUM  , " +
          "	ISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM  , " +
          "	ISNULL(FFS.FSUM, 0) AS PUSHCONFIGNUM  , " +
          "   (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as TOTAL FROM " +
          "(SELECT FID AS FSPACEID, FCREATORID, FNAME, FSPACETYPE FROM T_ABI_COLLABORATION_SPACE WHERE 1 = 1 %s) C_SPACE " +
          "LEFT JOIN (SELECT " +
          "FSPACEID, " +
          "COUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT, " +
          "COUNT(CASE WHEN FTYPE='1' THEN 1 ELSE NULL END) AS FDSB " +
          "FROM T_ABI_THEME_GROUP THEME_GROUP LEFT JOIN T_ABI_THEME THEME ON THEME_GROUP.FID = THEME.FTHEMEGROUPID " +
          "GROUP BY THEME_GROUP.FSPACEID) QT ON QT.FSPACEID = C_SPACE.FSPACEID " +
          "LEFT JOIN " +
          "	(SELECT FSPACEID, COUNT(FID) AS FPUBLISH FROM T_ABI_PUBLISH " +
          "WHERE FSOURCE != 'extreport' " +
          "AND FTYPE != '6' AND FTYPE != '2' OR (FTYPE = '2' AND FPATH = 'lightapp')GROUP BY FSPACEID) QP ON " +
          "QP.FSPACEID  = C_SPACE.FSPACEID LEFT JOIN " +
          "(SELECT FSPACEID , " +
          "SUM(SUM1) AS FSUM FROM (SELECT FSPACEID , " +
          "COUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO " +
          "GROUP BY FSPACEID UNION ALL SELECT FSPACEID , " +
          "COUNT(FID) AS SUM1 FROM " +
          "T_ABI_PUB_EMAIL_CONF " +
          "GROUP BY FSPACEID) FPC " +
          "GROUP BY FSPACEID) FFS ON " +
          "FFS.FSPACEID = C_SPACE.FSPACEID ORDER BY %s %s ";

  /**
   * 查询拥有资源的用户数量
   */
  public static final String COUNT_RESOURCE_STASTICS =
      "SELECT COUNT(1) RESOURCE_COUNT FROM ("
          + "SELECT FUSERID FROM T_ABI_THEME  "
          + "UNION SELECT FCREATORID FROM T_ABI_PUBLISH "
          + "UNION SELECT FUSERID FROM T_ABI_PUSH_CONFIG_INFO "
          + "UNION SELECT FUSERID FROM T_ABI_PUB_EMAIL_CONF) FAUI WHERE # ";

  /**
   * 查询空间数量
   */
  public static final String COUNT_SPACE_RESOURCE_STASTICS =
      "SELECT COUNT(1) AS RESOURCE_COUNT FROM T_ABI_COLLABORATION_SPACE WHERE 1 = 1 ";

  /**
   * 查询专题信息
   */
  public static final String QUERY_SUBJECT_INFO =
      "SELECT TOP %s,%s T.FUSERID AS FUSERID ," +
          "G.FNAME AS FPATH," +
          "T.FNAME AS FNAME," +
          "T.FCREATEDATE AS FCREATETIME," +
          "C_SPACE.FSPACETYPE," +
          "C_SPACE.FNAME AS FSPACENAME " +
          "FROM (T_ABI_COLLABORATION_SPACE C_SPACE" +
          " LEFT JOIN T_ABI_THEME_GROUP G" +
          " ON C_SPACE.FID = G.FSPACEID" +
          " LEFT JOIN T_ABI_THEME T" +
          " ON T.FTHEMEGROUPID = G.FID) " +
          "WHERE C_SPACE.FID = ? AND T.FTYPE = '0'  ORDER BY %s %s";

  /**
   * 查询 DSB 信息
   */
  public static final String QUERY_DSB_INFO =
      "SELECT TOP %s,%s T.FUSERID AS FUSERID ," +
          "G.FNAME AS FPATH," +
          "T.FNAME AS FNAME," +
          "T.FCREATEDATE AS FCREATETIME," +
          "C_SPACE.FSPACETYPE," +
          "C_SPACE.FNAME AS FSPACENAME " +
          "FROM (T_ABI_COLLABORATION_SPACE C_SPACE" +
          " LEFT JOIN T_ABI_THEME_GROUP G" +
          " ON C_SPACE.FID = G.FSPACEID" +
          " LEFT JOIN T_ABI_THEME T" +
          " ON T.FTHEMEGROUPID = G.FID) " +
          "WHERE C_SPACE.FID = ? AND T.FTYPE = '1'  ORDER BY %s %s";

  /**
   * 查询发布信息
   */
  public static final String QUERY_PUBLISH_INFO =
      "SELECT TOP %s,%s T.FID, T.FCREATORID ," +
          "T.FNAME ," +
          "T.FCREATETIME ," +
          "T.FPATH ," +
          "T.FTYPE AS FTYPE," +
          "C_SPACE.FSPACETYPE," +
          "C_SPACE.FNAME AS FSPACENAME " +
          "FROM (T_ABI_COLLABORATION_SPACE C_SPACE" +
          " LEFT JOIN T_ABI_PUBLISH T" +
          " ON C_SPACE.FID = T.FSPACEID) " +
          "WHERE (T.FSOURCE != 'extreport' AND T.FTYPE != '6' AND T.FTYPE != '2'  OR (T.FTYPE = '2' AND T.FPATH = 'lightapp')) " +
          "AND C_SPACE.FID = ? ORDER BY %s %s";

  /**
   * 查询推送信息
   */
  public static final String QUERY_PUSH_CONFIG =
      "SELECT TOP %s,%s FUSERID,FCREATETIME,FNAME,FNAMERULE,FTYPE,FSPACETYPE,FSPACENAME FROM (" +
          "(SELECT T.FUSERID,T.FCREATETIME,T.FNAME AS FNAME,null AS FNAMERULE," +
          "'2' AS FTYPE," +
          "C_SPACE.FSPACETYPE," +
          "C_SPACE.FNAME AS FSPACENAME " +
          "FROM (T_ABI_PUSH_CONFIG_INFO T" +
          " LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE" +
          " ON C_SPACE.FID = T.FSPACEID) WHERE T.FSPACEID = ?)" +
          "UNION ALL  " +
          "(SELECT T.FUSERID,T.FCREATETIME,null AS FNAME ," +
          "T.FNAMERULE AS FNAMERULE," +
          "'6' AS FTYPE," +
          "C_SPACE.FSPACETYPE," +
          "C_SPACE.FNAME AS FSPACENAME " +
          "FROM (T_ABI_PUB_EMAIL_CONF T" +
          " LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE" +
          " ON C_SPACE.FID = T.FSPACEID) WHERE T.FSPACEID = ?)) F ORDER BY %s %s";

  /**
   * 查询专题、DSB、发布、推送配置、邮件数量
   */
  public static final String COUNT_ALL_TYPE =
      "SELECT SUM(SUBJECTNUM) AS subject, SUM(DSBNUM) AS dsb, SUM(PUBLISHNUM) AS publish, SUM(PUSHCONFIGNUM) AS pushConfig, SUM(TOTAL) AS "
          + "TOTAL_COUNT FROM "
          + "(SELECT ISNULL(QT.FSUBJECT, 0) AS SUBJECTNUM, ISNULL(QT.FDSB, 0) AS DSBNUM, ISNULL(QP.FPUBLISH, 0) AS PUBLISHNUM, ISNULL(FFS"
          + ".FSUM, 0) AS PUSHCONFIGNUM, (ISNULL(QT.FSUBJECT, 0) + ISNULL(QT.FDSB, 0) + ISNULL(QP.FPUBLISH, 0) + ISNULL(FFS.FSUM, 0)) as"
          + " TOTAL FROM (SELECT FID AS FSPACEID, FCREATORID, FNAME, FSPACETYPE FROM T_ABI_COLLABORATION_SPACE WHERE 1 = 1 %s) C_SPACE "
          + "LEFT JOIN (SELECT FSPACEID, COUNT(CASE WHEN FTYPE='0' THEN 1 ELSE NULL END) AS FSUBJECT, COUNT(CASE WHEN FTYPE='1' THEN 1 "
          + "ELSE NULL END) AS FDSB FROM T_ABI_THEME_GROUP THEME_GROUP LEFT JOIN T_ABI_THEME THEME ON THEME_GROUP.FID = THEME"
          + ".FTHEMEGROUPID GROUP BY THEME_GROUP.FSPACEID) QT ON QT.FSPACEID = C_SPACE.FSPACEID LEFT JOIN 	("
          + "SELECT FSPACEID, COUNT(FID) AS FPUBLISH FROM T_ABI_PUBLISH WHERE FSOURCE != 'extreport' AND FTYPE != '6' AND FTYPE != '2' OR "
          + "(FTYPE = '2' AND FPATH = 'lightapp')GROUP BY FSPACEID) QP ON QP.FSPACEID  = C_SPACE.FSPACEID LEFT JOIN (SELECT FSPACEID , "
          + "SUM(SUM1) AS FSUM FROM (SELECT FSPACEID , COUNT(FID) AS SUM1 FROM T_ABI_PUSH_CONFIG_INFO GROUP BY FSPACEID UNION ALL SELECT "
          + "FSPACEID , COUNT(FID) AS SUM1 FROM T_ABI_PUB_EMAIL_CONF GROUP BY FSPACEID) FPC GROUP BY FSPACEID) "
          + "FFS ON FFS.FSPACEID = C_SPACE.FSPACEID) T";


  /**
   * 查询专题、DSB、发布、推送配置、邮件列表
   */
  public static final String QUERY_ALL_TYPE =
      "SELECT %s FID,RESOURCE_TYPE,FUSERID,FPATH,FNAME,FCREATETIME,FTYPE,FNAMERULE,FSOURCE,FSPACETYPE,FSPACENAME,FSPACEID FROM ("
          +
          "(SELECT PUBLISH.FID, 'publish' as RESOURCE_TYPE, " +
          "PUBLISH.FCREATORID as FUSERID," +
          "TO_CHAR(PUBLISH.FPATH) as FPATH,TO_CHAR(PUBLISH.FNAME) AS FNAME,PUBLISH.FCREATETIME," +
          "TO_CHAR(PUBLISH.FTYPE) AS FTYPE,null as FNAMERULE,'" +
          ResourceColumnEnum.publish +
          "'AS FSOURCE,C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME,PUBLISH.FSPACEID " +
          "FROM T_ABI_PUBLISH PUBLISH " +
          "LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON C_SPACE.FID = PUBLISH.FSPACEID " +
          "WHERE (PUBLISH.FSOURCE != 'extreport' AND PUBLISH.FTYPE != '6' AND PUBLISH.FTYPE != '2' OR (PUBLISH.FTYPE = '2' AND "
          + "PUBLISH.FPATH = 'lightapp')) %s)"
          +
          "UNION ALL " +
          "(SELECT FID ," +
          "'pushConfig' as RESOURCE_TYPE, FUSERID,null as FPATH,FNAME,FCREATETIME,FTYPE,FNAMERULE,'" +
          ResourceColumnEnum.pushConfig +
          "'AS FSOURCE," +
          "FSPACETYPE," +
          "FSPACENAME," +
          "FSPACEID " +
          "   FROM " +
          "        ((SELECT PUSH.FID, PUSH.FUSERID,null as FPATH," +
          "TO_CHAR(PUSH.FNAME) AS FNAME,PUSH.FCREATETIME,'2' AS " +
          "FTYPE,null AS FNAMERULE" +
          ",C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME,PUSH.FSPACEID " +
          "FROM T_ABI_PUSH_CONFIG_INFO PUSH " +
          "LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON C_SPACE.FID = PUSH.FSPACEID " +
          "          WHERE 1 = 1 %s)" +
          "                UNION ALL" +
          "          (SELECT EMAIL.FID,EMAIL.FUSERID,null as FPATH,TO_CHAR"
          + "(null) AS FNAME ,EMAIL" +
          ".FCREATETIME,'6' AS FTYPE ,EMAIL.FNAMERULE AS FNAMERULE,C_SPACE" +
          ".FSPACETYPE,C_SPACE.FNAME AS FSPACENAME,EMAIL.FSPACEID " +
          "FROM T_ABI_PUB_EMAIL_CONF EMAIL " +
          "LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON C_SPACE.FID = EMAIL.FSPACEID " +
          "          WHERE 1 = 1 %s)) A)" +
          "UNION ALl" +
          "(SELECT  T.FID,CASE WHEN T" +
          ".FTYPE = '0' THEN 'subject' ELSE 'dsb' END AS " +
          "RESOURCE_TYPE," +
          " T.FUSERID AS FUSERID ," +
          "TO_CHAR(G.FNAME) AS FPATH,TO_CHAR(T" +
          ".FNAME) AS FNAME," +
          "T.FCREATEDATE AS FCREATETIME," +
          "T.FTYPE AS FTYPE,null as FNAMERULE ,'" +
          ResourceColumnEnum.subOrdsb +
          "'AS FSOURCE,C_SPACE.FSPACETYPE,C_SPACE.FNAME AS FSPACENAME," +
          "G.FSPACEID " +
          "FROM (T_ABI_THEME_GROUP G " +
          " LEFT JOIN T_ABI_THEME T ON G.FID = T.FTHEMEGROUPID" +
          " LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE " +
          "ON C_SPACE.FID = G.FSPACEID) " +
          "WHERE (T.FTYPE = '0' or T.FTYPE = '1') %s)) HBC WHERE 1 = 1 %s ORDER BY %s %s";
}
