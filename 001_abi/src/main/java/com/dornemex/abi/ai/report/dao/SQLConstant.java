/*
 * Holds the SQL text used by the two document DAOs for T_ABI_DOCUMENT, T_ABI_DOC_RESOURCE and
 * T_ABI_RESOURCE, with every value bound through ? placeholders.
 */
package com.dornemex.abi.ai.report.dao;

/**
 * The order of ? placeholders in each statement is the contract with the DAOs' Object[] arrays.
 * INSERT_AI_DOCUMENT takes FID, FRESOURCEID, FSOURCEID, FSOURCETYPE and FFILENAME in that order.
 * UPDATE_AI_DOCUMENT takes the three new values, then the resource id.
 * UPDATE_ABI_RESOURCE_NAME_BY_ID takes the name, the modified time, then FID. Reordering columns
 * here without changing the matching array stores values in the wrong columns without any error.
 * The document lookup, update and delete all filter on FRESOURCEID, while every T_ABI_RESOURCE
 * statement filters on FID.
 */
public class SQLConstant {

    // 插入
    public static final String INSERT_AI_DOCUMENT = "INSERT INTO T_ABI_DOCUMENT (" +
            "FID, FRESOURCEID, FSOURCEID, FSOURCETYPE, FFILENAME" +
            ") VALUES (" +
            "?, ?, ?, ?, ?" +
            ")";

    // 删除（根据 FRESOURCEID）
    public static final String DELETE_AI_DOCUMENT_BY_ID = "DELETE FROM T_ABI_DOCUMENT WHERE FRESOURCEID = ?";

    // 更新
    public static final String UPDATE_AI_DOCUMENT = "UPDATE T_ABI_DOCUMENT SET " +
            "FSOURCEID = ?, FSOURCETYPE = ?, FFILENAME = ? " +
            "WHERE FRESOURCEID = ?";

    // 查询单个（根据 FRESOURCEID）
    public static final String QUERY_AI_DOCUMENT_BY_ID = "SELECT FID, FRESOURCEID, FSOURCEID, FSOURCETYPE, FFILENAME " +
            "FROM T_ABI_DOCUMENT WHERE FRESOURCEID = ?";

    // 文档资源关联表SQL
    public static final String INSERT_AI_DOC_RESOURCE = "INSERT INTO T_ABI_DOC_RESOURCE (" +
            "FID, FDOCID, FTYPE, FFILENAME, FCREATORID, FCREATEDATE" +
            ") VALUES (" +
            "?, ?, ?, ?, ?, ?" +
            ")";

    // 删除文档资源关联表（根据 FDOCID）
    public static final String DELETE_AI_DOC_RESOURCE_BY_DOC_ID = "DELETE FROM T_ABI_DOC_RESOURCE WHERE FDOCID = ?";

    // 插入AI文件夹资源
    public static final String INSERT_ABI_RESOURCE = "INSERT INTO T_ABI_RESOURCE (" +
            "FID, FTYPE, FNAME, FSUBJECTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME" +
            ") VALUES (" +
            "?, ?, ?, ?, ?, ?, ?, ?" +
            ")";

    // 根据directoryId查询AI文件夹名称
    public static final String QUERY_ABI_RESOURCE_NAME_BY_DIR_ID = "SELECT FNAME FROM T_ABI_RESOURCE WHERE FID = ?";

    // 根据directoryId查询AI文件夹是否存在
    public static final String QUERY_ABI_RESOURCE_EXISTS_BY_ID = "SELECT 1 FROM T_ABI_RESOURCE WHERE FID = ?";

    // 更新AI文件夹名称
    public static final String UPDATE_ABI_RESOURCE_NAME_BY_ID = "UPDATE T_ABI_RESOURCE SET FNAME = ?, FMODIFIEDTIME = ? WHERE FID = ?";

    // 删除AI文件夹资源（根据 FID）
    public static final String DELETE_ABI_RESOURCE_BY_ID = "DELETE FROM T_ABI_RESOURCE WHERE FID = ?";

    // 查询AI文件夹所属的主题ID
    public static final String QUERY_ABI_RESOURCE_SUBJECT_ID_BY_DIR_ID = "SELECT FSUBJECTID FROM T_ABI_RESOURCE WHERE FID = ?";
}
