/*
 * Holds SQL text for push-record settings, the email send log, publish permissions and tag lookup;
 * each constant's placeholders are bound by position in the order they appear in the text.
 */
package com.dornemex.abi.publish.target.email.dao;

public class SqlContant {
    public static final String LOAD_PUSH_RECORD_CONFIG_INFO =
            "SELECT FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID FROM T_ABI_PUSH_RECORD_CONFIG WHERE FPUSHTARGETTYPE = ? AND FSPACEID = ? ";

    public static final String SAVE_PUSH_RECORD_CONFIG_INFO =
            "INSERT INTO T_ABI_PUSH_RECORD_CONFIG (FID, FUSERID, FPUSHTARGETTYPE, FSTRATEGY, FVALUE, FSPACEID) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Binds strategy and value first, then space id and push target type, which is the reverse of
     * the key order used in the SELECT above.
     */
    public static final String UPDATE_PUSH_RECORD_CONFIG_INFO =
            "UPDATE T_ABI_PUSH_RECORD_CONFIG SET FSTRATEGY = ?, FVALUE = ? WHERE FSPACEID = ? AND FPUSHTARGETTYPE = ?";

    public static final String DELETE_PUSH_RECORD_CONFIG_INFO =
            "DELETE FROM T_ABI_PUSH_RECORD_CONFIG WHERE FSPACEID = ? AND FPUSHTARGETTYPE = ?";

    /**
     * Returns a configuration's log rows created before the given time, oldest first; the DESC
     * variant takes a start and end time for its inclusive BETWEEN range and lists newest first.
     */
    public static final String LOAD_PUSH_RECORD_BY_LIMIT_DATE =
            "SELECT FID, FCONFIGID, FPUBLISHID, FNAME, FSTATUS, FCREATETIME FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? and fcreatetime < ? ORDER BY FCREATETIME ASC";
    public static final String LOAD_PUSH_RECORD_BY_LIMIT_DATE_DESC =
            "SELECT FID, FCONFIGID, FPUBLISHID, FNAME, FSTATUS, FCREATETIME FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? and fcreatetime between ? and ? ORDER BY FCREATETIME desc";

    /**
     * The count column is aliased as sum, so readers must fetch it by that label.
     */
    public static final String LOAD_PUSH_RECORD_COUNT_BY_FCONFIGID =
            "select count(*) sum from t_abi_pub_email_send_log where fconfigid = ?";

    public static final String INSERT_SET_PERMISSION_INFO =
            "insert into t_abi_pub_oper_permissions (fid, fpublishid, ftype, fnooperauthvalue) values (?, ?, ?, ?)";

    public static final String DELETE_PERMISSION_INFO =
            "delete from t_abi_pub_oper_permissions where fpublishid = ?";

    public static final String LOAD_FTAGID_BY_BIZTAG = "select ftagid from t_abi_pub_email_conf where fid = ?";

    public static final String LOAD_PUBLISHFID_BY_FCREATETIME =
            "SELECT FID, FPUBLISHID, FCONFIGID, FNAME FROM T_ABI_PUB_EMAIL_SEND_LOG WHERE FCONFIGID = ? and fcreatetime < ? ORDER BY FCREATETIME DESC";
}
