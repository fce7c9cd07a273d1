/*
 * Holds the SQL text for access analysis over T_ABI_OPERATION_RECORD, with every query limited to
 * FAPPTYPE '0' and FSOURCETYPE '0'. Most queries come in pairs: a COUNT(1) form for the total and
 * a TOP/ORDER BY form for one page, with the same filters. Two kinds of slot must be filled before
 * a query runs: %s slots through String.format for paging and sorting, and #n markers through text
 * replacement for extra conditions. The ? parameters bind the user ID where there is one, then the
 * start and end of the time range.
 */
package com.dornemex.abi.manage.accessanalysis.dao;

/**
 * In both user-scoped queries below, #1 and #2 sit directly before FUSERID, so each must be
 * replaced by nothing or by a condition ending in AND. The ? parameters bind user ID, start time
 * and end time, and the paged form takes four format values: two for TOP, then sort column and
 * direction.
 */
class SqlConstant {
    // 根据用户、发布及日期统计总查看数
    public static final String QUERY_OPERATIONRECORD_COUNT_BY_USERANDPUBLISH =
            "SELECT COUNT(1) AS ACCESS_COUNT FROM T_ABI_OPERATION_RECORD "
            + " WHERE #1 #2 FUSERID = ? AND (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' AND FSOURCETYPE = '0' ";

    // 根据用户、发布及日期分页查询访问记录
    public static final String QUERY_OPERATIONRECORD_BY_USERANDPUBLISH =
            "SELECT TOP %s,%s R.FOPERATIONTIME AS OPERATIONTIME, R.FOPERATIONTYPE "
                    + "FROM T_ABI_OPERATION_RECORD R "
                    + "WHERE #1 #2 R.FUSERID = ? AND (R.FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' AND FSOURCETYPE = '0' "
                    + "ORDER BY %s %s";

    /**
     * Counts records in the time range whose FSOURCEID matches a T_ABI_PUBLISH row. #3 stands
     * alone after FROM, so it must be empty or a whole WHERE clause, while #1 and #2 must be empty
     * or end in AND. Only two ? parameters are bound: start and end time.
     */
    public static final String QUERY_OPERATIONRECORD_COUNT =
            "SELECT COUNT(1) AS ACCESS_COUNT FROM "
                    + " ( SELECT FSOURCEID "
                    + "   FROM T_ABI_OPERATION_RECORD "
                    + "   WHERE #1 #2 (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' "
                    + "   AND FSOURCETYPE = '0' "
                    + " ) R INNER JOIN "
                    + " ( SELECT FID "
                    + "   FROM T_ABI_PUBLISH "
                    + "   #3 "
                    + " ) P ON R.FSOURCEID = P.FID ";
    /**
     * Pages the same rows that QUERY_OPERATIONRECORD_COUNT counts, with identical #1, #2, #3 and ?
     * handling, so change the two together or the total and the pages disagree.
     */
    public static final String QUERY_OPERATIONRECORD_SHOW_USER = "SELECT TOP %s,%s R.FSOURCEID, R.FOPERATIONTIME AS OPERATIONTIME, R.FOPERATIONTYPE, R.FUSERID FROM "
            + " ( SELECT FSOURCEID, FOPERATIONTIME, FOPERATIONTYPE, FUSERID "
            + "   FROM T_ABI_OPERATION_RECORD "
            + "   WHERE #1 #2 (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' "
            + "   AND FSOURCETYPE = '0' "
            + " ) R INNER JOIN "
            + " ( SELECT FID "
            + "   FROM T_ABI_PUBLISH "
            + "   #3 "
            + " ) P ON R.FSOURCEID = P.FID ORDER BY %s %s";

    /**
     * Pages one user's records joined to publish and space details, then attaches name rules: QTN
     * stacks email rows (app name null) and push rows (email rule null) by publish ID. Six format
     * values are needed: two for TOP, two for the inner ORDER BY that picks the page, and two for
     * the outer ORDER BY. Because the join is LEFT, a record with no log row is kept once with
     * null rules, while one with three matching log rows appears three times. Here #2 must be
     * empty or a whole WHERE clause.
     */
    public static final String QUERY_OPERATIONRECORD_SHOW_SOURCE =
            "SELECT QOR.FSOURCEID, QOR.OPERATIONTIME, QOR.FOPERATIONTYPE, QOR.FNAME, QOR.FTYPE, QOR.FPATH, QOR.FCREATORID, QTN.FLAPPNAME, QTN.FLAPPNAMERULE, QTN.FEMAILNAMERULE, QOR.FSPACETYPE, QOR.FSPACENAME FROM "
                    + " ( SELECT TOP %s,%s R.FSOURCEID, R.FOPERATIONTIME AS OPERATIONTIME, R.FOPERATIONTYPE, P.FNAME, P.FTYPE, P.FPATH, P.FCREATORID, P.FSPACETYPE, P.FSPACENAME "
                    + "   FROM "
                    + "   ( SELECT FSOURCEID, FOPERATIONTIME, FOPERATIONTYPE "
                    + "     FROM T_ABI_OPERATION_RECORD "
                    + "     WHERE #1 FUSERID = ? AND (FOPERATIONTIME BETWEEN ? AND ?) AND FAPPTYPE = '0' "
                    + "     AND FSOURCETYPE = '0' "
                    + "   ) R INNER JOIN "
                    + "   ( SELECT T_PUBLISH.FID, T_PUBLISH.FNAME, T_PUBLISH.FTYPE, T_PUBLISH.FPATH, T_PUBLISH.FCREATORID, C_SPACE.FSPACETYPE, C_SPACE.FNAME AS FSPACENAME "
                    + "    FROM T_ABI_PUBLISH T_PUBLISH LEFT JOIN T_ABI_COLLABORATION_SPACE C_SPACE ON T_PUBLISH.FSPACEID = C_SPACE.FID "
                    + "    #2 "
                    + "   ) P ON R.FSOURCEID = P.FID  "
                    + " ORDER BY %s %s "
                    + " ) QOR " // QOR为基础operation_record的查询结果
                    + "LEFT JOIN "
                    + " ( SELECT EL.FPUBLISHID, NULL FLAPPNAME, NULL FLAPPNAMERULE, EC.FNAMERULE AS FEMAILNAMERULE "
                    + "   FROM T_ABI_PUB_EMAIL_CONF EC LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON EC.FID = EL.FCONFIGID "
                    + "   WHERE EL.FPUBLISHID IS NOT NULL AND EL.FPUBLISHID != ' ' "
                    + "   UNION ALL "
                    + "  SELECT LR.FPUBLISHID, LC.FNAME AS FLAPPNAME, LC.FNAMERULE AS FLAPPNAMERULE, NULL FEMAILNAMERULE "
                    + "   FROM T_ABI_PUSH_CONFIG_INFO LC LEFT JOIN T_ABI_PUSH_RECORD LR ON LC.FID = LR.FCONFIGID "
                    + "   WHERE LR.FPUBLISHID IS NOT NULL AND LR.FPUBLISHID != ' ' "
                    + " ) QTN ON QOR.FSOURCEID = QTN.FPUBLISHID"
                    + " ORDER BY %s %s";


    /**
     * Counts distinct users, not records: the inner GROUP BY yields one row per FUSERID, so 3
     * users with 40 records between them give 3. Type '1' is excluded here as in the paged query.
     */
    public static final String QUERY_NUMBEROFOPERATIONS_COUNT_BY_AGGUSER = "SELECT COUNT(1) AS ACCESS_COUNT "
            + " FROM "
            + " ( SELECT R.FUSERID"
            + "   FROM"
            + "  ( SELECT FSOURCEID, FUSERID"
            + "     FROM T_ABI_OPERATION_RECORD"
            + "     WHERE #1 (FOPERATIONTIME BETWEEN ? AND ?) AND FOPERATIONTYPE != '1'"
            + "     AND FAPPTYPE = '0' AND FSOURCETYPE = '0'"
            + "   ) R INNER JOIN"
            + "   ( SELECT FID"
            + "     FROM T_ABI_PUBLISH "
            + "     #2"
            + "   ) P ON R.FSOURCEID = P.FID"
            + "   GROUP BY R.FUSERID "
            + " ) R";

    /**
     * Returns one row per user with a count for each operation type; each CASE yields 1 or NULL,
     * and COUNT skips NULLs. Example: 3 visits and 1 export give QING_VISIT 3, QING_EXPORT 1 and
     * QING_TOTAL 4. Since type '1' is already filtered out, QING_TOTAL counts every remaining row.
     */
    public static final String QUERY_NUMBEROFOPERATIONS_BY_AGGUSER = "SELECT TOP %s,%s R.FUSERID, "
            + "COUNT(CASE WHEN FOPERATIONTYPE = '0' THEN 1 ELSE NULL END) AS QING_VISIT, "
            + "COUNT(CASE WHEN FOPERATIONTYPE = '2' THEN 1 ELSE NULL END) AS QING_EXPORT, "
            + "COUNT(CASE WHEN FOPERATIONTYPE = '3' THEN 1 ELSE NULL END) AS QING_PRINT, "
            + "COUNT(CASE WHEN FOPERATIONTYPE = '4' THEN 1 ELSE NULL END) AS QING_PUBLISH, "
            + "COUNT(CASE WHEN FOPERATIONTYPE = '5' THEN 1 ELSE NULL END) AS QING_PUSH, "
            + "COUNT(CASE WHEN FOPERATIONTYPE != '1' THEN 1 ELSE NULL END) AS QING_TOTAL "
            + "FROM  "
            + " ( SELECT FSOURCEID, FUSERID, FOPERATIONTYPE "
            + "   FROM T_ABI_OPERATION_RECORD "
            + "   WHERE #1 (FOPERATIONTIME BETWEEN ? AND ?) AND FOPERATIONTYPE != '1' "
            + "   AND FAPPTYPE = '0' AND FSOURCETYPE = '0' "
            + " ) R INNER JOIN "
            + " ( SELECT FID "
            + "   FROM T_ABI_PUBLISH "
            + "   #2 "
            + " ) P ON R.FSOURCEID = P.FID "
            + " GROUP BY R.FUSERID "
            + "ORDER BY %s %s";

    /**
     * Lists publish IDs found in email send logs; #1 comes before the IS NOT NULL test, so it must
     * be empty or end in AND.
     */
    public static final String QUERY_EMAIL_LOG_PUBLISHID = "SELECT EL.FPUBLISHID FROM T_ABI_PUB_EMAIL_CONF EC LEFT JOIN T_ABI_PUB_EMAIL_SEND_LOG EL ON EL.FCONFIGID = EC.FID WHERE #1 EL.FPUBLISHID IS NOT NULL AND EL.FPUBLISHID != ' '";

    /**
     * Has the same shape for push records, with the same rule for #1.
     */
    public static final String QUERY_LAPP_LOG_PUBLISHID = "SELECT PR.FPUBLISHID FROM T_ABI_PUSH_CONFIG_INFO PC LEFT JOIN T_ABI_PUSH_RECORD PR ON PC.FID = PR.FCONFIGID WHERE #1 PR.FPUBLISHID IS NOT NULL AND PR.FPUBLISHID != ' '";
}
