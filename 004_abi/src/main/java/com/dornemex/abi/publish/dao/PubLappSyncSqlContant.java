/*
 * Holds the SQL for Lapp sync groups and records. It is package-private, so only classes in this
 * package can use it. The cleanup statements use NOT EXISTS: a group is removed when no message of
 * type '5' refers to it, and a record is removed when its group row is missing.
 */
package com.dornemex.abi.publish.dao;

/**
 * lapp 应用同步sql常量类
 */
class PubLappSyncSqlContant {

    /**
     * This table name is used to assemble the select in PubLappSyncRecordDao, and it matches the
     * name used in the insert and delete statements below.
     */
    public static final String T_ABI_PUB_LAPP_SYNC_RECORD = "T_ABI_PUB_LAPP_SYNC_RECORD";

    /**
     * insert into pub lapp sync record
     */
    public static final String INSERT_PUB_LAPP_SYNC_RECORD = "INSERT INTO T_ABI_PUB_LAPP_SYNC_RECORD(FID, FGROUPID, FPUBLISHID) VALUES(?,?,?)";

    /**
     * 删除没有对应消息的同步组
     */
    public static final String DELETE_GROUP_ABOLISH = "DELETE FROM T_ABI_PUB_LAPP_SYNC_GROUP A WHERE " +
            "NOT EXISTS (SELECT 1 FROM T_ABI_MESSAGE B WHERE A.FID=B.FBIZID AND B.FBIZTYPE='5')";

    /**
     * insert into pub lapp sync group
     */
    public static final String INSERT_PUB_LAPP_SYNC_GROUP = "INSERT INTO T_ABI_PUB_LAPP_SYNC_GROUP(FID, FMESSAGEID) VALUES(?,?)";

    /**
     * 删除没有对应同步组的同步记录
     */
    public static final String DELETE_RECORD_ABOLISH = "DELETE FROM T_ABI_PUB_LAPP_SYNC_RECORD A WHERE NOT EXISTS (SELECT 1 FROM T_ABI_PUB_LAPP_SYNC_GROUP B WHERE A.FGROUPID=B.FID )";

}
