/*
 * Holds the SQL text for push settings and push records as static String constants, and callers
 * bind values to the ? placeholders in the order they appear. Settings rows in
 * T_ABI_PUSH_RECORD_CONFIG are keyed by space id and push target type. Record queries filter by
 * config id and, for most, by user id. The two largest queries build on each other: one sums file
 * sizes per record, and the other wraps it and adds exception-log columns.
 */
package com.dornemex.abi.publish.target.lapp.dao;

import com.dornemex.abi.exceptionlog.model.ExceptionLogBizTypeEnum;

/**
 * Placeholder order differs between statements: the settings select binds target type before space
 * id, while update and delete bind space id before target type, and update binds strategy and
 * value before both. The date-range record query takes config id, user id, then the start and end
 * of the range, and BETWEEN includes both ends. The count query returns its result under the
 * column alias sum.
 */
public class SqlContant {
    
    /**
     * 查询自动推送存储设置信息
     */
    public static final String LOAD_PUSH_RECORD_CONFIG_INFO = "SELECT FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID FROM T_ABI_PUSH_RECORD_CONFIG WHERE FPUSHTARGETTYPE = ? AND FSPACEID = ? ";
    
    /**
     * 保存自动推送设置信息
     */
    public static final String SAVE_PUSH_RECORD_STORAGE_SET_INFO = "INSERT INTO T_ABI_PUSH_RECORD_CONFIG (FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID) VALUES (?, ?, ?, ?, ?, ?)";
    
    /**
     * 更新自动推送设置
     */
    public static final String UPDATE_PUSH_RECORD_CONFIG_INFO = "UPDATE T_ABI_PUSH_RECORD_CONFIG SET FSTRATEGY = ?, FVALUE = ? WHERE FSPACEID = ? AND FPUSHTARGETTYPE = ?";
    
    /**
     * 删除自动推送设置
     */
    public static final String DELETE_PUSH_RECORD_CONFIG_INFO = "DELETE FROM T_ABI_PUSH_RECORD_CONFIG WHERE FSPACEID = ? AND FPUSHTARGETTYPE = ?";
    
    /**
     * 根据时间段查询推送记录
     */
    public static final String LOAD_PUSH_RECORD_BY_LIMIT_DATE = "SELECT FID, FNAME, FPUSHTIME, FANALYSISID, FCONFIGID, FPUBLISHID, FERRORMESSAGE FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ? AND FUSERID = ? and FPUSHTIME between ? and ? ORDER BY FPUSHTIME DESC";
    
    /**
     * 根据配置标识和用户查询推送记录数量
     */
    public static final String LOAD_PUSH_RECORD_COUNT_BY_FCONFIGID = "SELECT count(*) sum FROM T_ABI_PUSH_RECORD WHERE FCONFIGID = ? AND FUSERID = ?";
    
    /**
     * 获取推送记录对应的publish id
     */
    public static final String LOAD_PUBLISHFID_BY_FCONFIGID_FUSERID = "select fid, fpublishid from T_ABI_PUSH_RECORD where fconfigid = ? and fuserid = ? and fpushtime < ?";
    
    /**
     * 按推送时间升序获取推送记录对应的publish id和名称
     */
    public static final String LOAD_PUBLISHFID_BY_FPUSHTIME = "select fid, fpublishid, fname from t_abi_push_record where fconfigid = ? and fuserid = ? and fpushtime < ? order by fpushtime asc";
    
    /**
     * 获取配置对应的推送目标
     */
    public static final String LOAD_PUSHTARGET_BY_CONFIG = "SELECT C.FPUSHTARGET FROM T_ABI_PUSH_CONFIG_INFO C LEFT JOIN T_ABI_PUSH_CHAT_ROBOT R ON C.FID = R.FCONFIGID WHERE R.fconfigid = ?";
    
    /**
     * Filters push records by config id in a subquery first, then left-joins file resources whose
     * FFROMID equals the record's publish id and sums FFILESIZE per record. A record with no files
     * still gives one row, with null FFROMID and SUMFILESIZE. Only the config id is bound here;
     * user id is not filtered. The next constant reuses this shape and left-joins exception log
     * rows of the ROBOT_PUSH biz type by record id. That type code is concatenated into the text
     * when the class initializes, and a record with several such log rows appears once per row.
     */
    public static final String LOAD_PUSH_RECORD_AND_FILE_SIZE_BY_CONFIGID_USERID = "SELECT TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, "
            + "TQPR.FCONFIGID, TQPR.FPUBLISHID,  TQPR.FERRORMESSAGE, TQFR.FFROMID, SUM(TQFR.FFILESIZE) SUMFILESIZE,"
            + "TQPR.FTRIGGERTYPE  FROM    ( SELECT TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, TQPR.FCONFIGID, "
            + "TQPR.FPUBLISHID, TQPR.FERRORMESSAGE,TQPR.FTRIGGERTYPE         "
            + "FROM T_ABI_PUSH_RECORD TQPR         "
            + "WHERE TQPR.FCONFIGID = ?) TQPR    LEFT JOIN T_ABI_FILE_RESOURCE TQFR ON TQPR.FPUBLISHID = TQFR.FFROMID "
            + " GROUP BY TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, TQPR.FCONFIGID, TQPR.FPUBLISHID, TQPR.FERRORMESSAGE, "
            + "TQFR.FFROMID,TQPR.FTRIGGERTYPE  ORDER BY TQPR.FPUSHTIME DESC ";
    
    /**
     * 获取当前配置下的所有推送记录 以及每次推送具体详情。通过是否有异常日志来判断是否推送成功。
     */
    public static final String LOAD_PUSH_RECORD_AND_ALL_INFO_BY_CONFIGID = "SELECT TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, "
            + "TQPR.FANALYSISID, TQPR.FCONFIGID, TQPR.FPUBLISHID,  TQPR.FFROMID, TQPR.SUMFILESIZE, "
            + "TQEL.FERRORCODE, TQEL.FERRORMESSAGE, TQPR.FTRIGGERTYPE  FROM  ("
            + "SELECT TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, TQPR.FCONFIGID, TQPR.FPUBLISHID, "
            + "                     TQPR.FERRORMESSAGE, TQFR.FFROMID, SUM(TQFR.FFILESIZE) SUMFILESIZE,TQPR.FTRIGGERTYPE "
            + "                     FROM                        ( SELECT TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, "
            + "TQPR.FCONFIGID, TQPR.FPUBLISHID, TQPR.FERRORMESSAGE, TQPR.FTRIGGERTYPE                            "
            + " FROM T_ABI_PUSH_RECORD TQPR                             "
            + "WHERE TQPR.FCONFIGID = ?) TQPR                        "
            + "LEFT JOIN T_ABI_FILE_RESOURCE TQFR ON TQPR.FPUBLISHID = TQFR.FFROMID "
            + " GROUP BY TQPR.FID, TQPR.FNAME, TQPR.FPUSHTIME, TQPR.FANALYSISID, TQPR.FCONFIGID, "
            + "TQPR.FPUBLISHID, TQPR.FERRORMESSAGE, TQFR.FFROMID, TQPR.FTRIGGERTYPE)  TQPR "
            + "LEFT JOIN  (SELECT TQEL.FID, TQEL.FBIZID, TQEL.FERRORCODE, TQEL.FERRORMESSAGE        "
            + "FROM T_ABI_EXCEPTION_LOG TQEL       WHERE TQEL.FBIZTYPE = '" + ExceptionLogBizTypeEnum.ROBOT_PUSH.getBizType()
            + "')  TQEL ON TQPR.FID = TQEL.FBIZID  " + "ORDER BY TQPR.FPUSHTIME DESC ";
    
}
