/*
 * SQL text and the table name shared by PublishOperPermissionsDao for T_ABI_PUB_OPER_PERMISSIONS.
 */
package com.dornemex.abi.publish.dao;

/**
 * 布局操作权限相关的sql常量
 */
public class PublishOperPermissonsSqlContant {

    /**
     * Passed to the executor's id generator as the key for new FID values.
     */
    public static final String T_ABI_PUB_OPER_PERMISSIONS = "T_ABI_PUB_OPER_PERMISSIONS";

    public static final String INSERT_PUB_OPER_PERMISSIONS = "INSERT INTO T_ABI_PUB_OPER_PERMISSIONS"
            + "(FID,FPUBLISHID,FTYPE,FNOOPERAUTHVALUE) VALUES(?,?,?,?)";

    public static final String DELETE_PUB_OPER_BY_PUBLISHID = "DELETE FROM T_ABI_PUB_OPER_PERMISSIONS "
            + "WHERE FPUBLISHID=?";

    public static final String QUERY_PUB_OPER_BY_PUBLISHID = "SELECT FPUBLISHID,FTYPE,FNOOPERAUTHVALUE "
            + "FROM T_ABI_PUB_OPER_PERMISSIONS " + "WHERE FPUBLISHID = ? ";

    /**
     * Links permission rows to email configurations by configuration id, then to send log rows
     * filtered by the layout id.
     */
    public static final String LOAD_EMAIL_PUSH_PERMISSION_INFO = "select TP.ftype, TP.fnooperauthvalue from "
            + "t_abi_pub_email_conf TC right join t_abi_pub_oper_permissions TP "
            + "on TC.fid = TP.fpublishid "
            + "join T_ABI_PUB_EMAIL_SEND_LOG TL on TC.fid = TL.fconfigid "
            + "where TL.fpublishid = ?";

}
