package com.dornemex.abi.message.dao;

/**
 * SQL常量
 */
public class SQLConstant {

    /**
     * 1.[新闻内容] 主表
     */
    public static final String T_ABI_MESSAGE = "T_ABI_MESSAGE";
    /**
     * 通过消息id查询消息内容主表
     */
    public static final String QUERY_MESSAGE_BY_ID = "SELECT " +
            "FID," +
            "FMESSAGELEVEL," +
            "FMESSAGETYPE," +
            "FBIZTYPE," +
            "FBIZID," +
            "FTITLE," +
            "FMESSAGECONTENT," +
            "FSENDERID," +
            "FSENDDATE " +
            "FROM T_ABI_MESSAGE WHERE FID=?";

    /**
     * 通过消息bizid查询消息内容主表
     */
    public static final String QUERY_MESSAGE_BY_BIZID = "SELECT " +
            "FID," +
            "FMESSAGELEVEL," +
            "FMESSAGETYPE," +
            "FBIZTYPE," +
            "FBIZID," +
            "FTITLE," +
            "FMESSAGECONTENT," +
            "FSENDERID," +
            "FSENDDATE " +
            "FROM T_ABI_MESSAGE WHERE FBIZID=? AND FBIZTYPE=?";

    /**
     * 插入消息内容
     */
    public static final String INSERT_MESSAGE_CONTENT = "INSERT INTO T_ABI_MESSAGE" +
            "(FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,FSENDERID,FSENDDATE,FEFFECTIVEDATE,FAPPTYPE) values " +
            "(?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * 通过readFlag和messageType查询未读或已读的系统消息并按照消息级别排序的数据
     */
    public static final String QUERY_MESSAGE_BY_READFLAG_LEVEL = "SELECT " +
            "QM.FID AS MESSAGEID," +
            "QM.FMESSAGELEVEL," +
            "QM.FMESSAGETYPE," +
            "QM.FBIZTYPE," +
            "QM.FBIZID," +
            "QM.FTITLE," +
            "QM.FMESSAGECONTENT," +
            "QM.FSENDERID," +
            "QM.FSENDDATE," +
            "QMR.FID AS " +
            "MESSAGERECEIVERRELID," +
            "QMR.FMESSAGEID," +
            "QMR.FRECEVIERID," +
            "QMR.FISREAD," +
            "QMR.FREADDATE " +
            "FROM T_ABI_MESSAGE QM " +
            "LEFT JOIN " +
            "T_ABI_MESSAGE_RECEIVER_REL QMR ON QMR.MESSAGEID=QM.MESSAGEID " +
            " WHERE QMR.FRECEVIERID=? AND QMR.FISREAD=? AND QM.FMESSAGELEVEL=? " +
            "ORDER BY QM.FSENDDATE DESC";
    /**
     * 更新消息内容
     */
    public static final String UPDATE_MESSAGE = "UPDATE T_ABI_MESSAGE SET " +
            "FMESSAGELEVEL=?,FMESSAGETYPE=?,FBIZTYPE=?,FBIZID=?,FTITLE=?,FMESSAGECONTENT=?,FSENDERID=?,FEFFECTIVEDATE=? WHERE FID=?";

    /**
     * 查询该用户未读的系统消息和（业务通知【移动端】、登录提醒）类型
     */
    public static final String QUERY_UNREAD_SYSTEM_MESSAGE = "SELECT QM.FID,QM.FMESSAGELEVEL FROM T_ABI_MESSAGE QM " +
            "LEFT JOIN T_ABI_MESSAGE_RECEIVER_REL QMR ON QM.FID=QMR.FMESSAGEID AND " +
            "QMR.FRECEVIERID=? WHERE QM.FMESSAGETYPE IN ('2','3') AND QMR.FID IS NULL ";

    /**
     * 通过消息id删除消息内容
     */
    public static final String DELETE_MESSAGE_BY_MESSAGEID = "DELETE FROM T_ABI_MESSAGE WHERE FID=?";

    /******************************************消息接收人关联 ************************************/
    /**
     * 通过id和接收人id查询消息接收人关联
     */
    public static final String QUERY_MESSAGE_RECEIVER_REL_BY_ID_AND_RECEVIERID = "SELECT " +
            "FID," +
            "FMESSAGEID," +
            "FRECEVIERID," +
            "FISREAD," +
            "FREADDATE " +
            "FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FID=? AND FRECEVIERID=?";

    /**
     * 2.[接收人状态] 与[新闻内容]多对多的表
     */
    public static final String T_ABI_MESSAGE_RECEIVER_REL = "T_ABI_MESSAGE_RECEIVER_REL";


    /**
     * 插入消息内容接收人关系表
     */
    public static final String INSERT_MESSAGE_RECEIVER_REL = "INSERT INTO T_ABI_MESSAGE_RECEIVER_REL" +
            "(FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE) values (?,?,?,?,?)";


    /**
     * 通过消息接收人关联id更新成已读或未读
     */
    public static final String UPDATE_ISREAD_MESSAGE_BY_ID = "UPDATE T_ABI_MESSAGE_RECEIVER_REL " +
            "SET FISREAD=?,FREADDATE=? " +
            "WHERE FID=?";

    /**
     * 一键清空指定登录者所有的未读消息
     */
    public static final String CLEAR_UNREAD_MESSAGE = "UPDATE T_ABI_MESSAGE_RECEIVER_REL " +
            "SET FISREAD='1' WHERE FRECEVIERID=? AND FISREAD='0'";
    /**
     * 通过id删除消息接收人关联
     */
    public static final String DELETE_MESSAGE_RECEIVER_REL_BY_ID = "DELETE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FID=?";
    /**
     * 通过消息id删除消息接收人关联
     */
    public static final String DELETE_MESSAGE_RECEIVER_REL_BY_MESSAGEIDS = "DELETE " +
            "FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FMESSAGEID=?";

    /**
     * 通过id删除消息接收人关联
     */
    public static final String DELETE_MESSAGE_RECEIVER_REL_BY_IDS = "DELETE " +
            "FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FID=?";

    /**
     * 通过消息id和接收人id查询消息接收人关联
     */
    public static final String QUERY_MESSAGE_RECEIVER_REL_BY_MEESAGEID_AND_RECEIVERID = "SELECT " +
            "FID," +
            "FMESSAGEID," +
            "FRECEVIERID," +
            "FISREAD," +
            "FREADDATE " +
            "FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FMESSAGEID=? AND FRECEVIERID=?";

    /**
     * 通过消息id查询消息接收人关联
     */
    public static final String QUERY_MESSAGE_RECEIVER_REL_BY_MEESAGEID = "SELECT " +
            "FID," +
            "FMESSAGEID," +
            "FRECEVIERID," +
            "FISREAD," +
            "FREADDATE " +
            "FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FMESSAGEID=?";

}
