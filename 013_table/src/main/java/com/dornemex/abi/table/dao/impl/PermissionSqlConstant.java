/*
 * Holds the SQL for the permission node table. The SELECT and the INSERT name the same nine
 * columns in the same order, and the DAO's row mapping and parameter slots follow that order.
 */
package com.dornemex.abi.table.dao.impl;

/**
 * 权限表达式 AST 节点表 DAO 的 SQL 常量。
 */
class PermissionSqlConstant {

    /**
     * Serves as the table in each statement and as the id-generation key in allocateNodeIds.
     */
    public static final String T_ABI_TABLE_SOURCE_PERM_NODE = "T_ABI_TABLE_SOURCE_PERM_NODE";

    /** 根据 tableId 加载权限节点列表 */
    public static final String SELECT_BY_TABLE_ID =
            "SELECT FID, FTABLE_ID, FPARENT_ID, FNODE_TYPE, FLOGIC_TYPE, FFIELD_ID, FOPERATOR, FVALUE_MODE, FVALUE " +
                    "FROM " + T_ABI_TABLE_SOURCE_PERM_NODE + " WHERE FTABLE_ID = ?";

    /** 根据 tableId 删除权限节点 */
    public static final String DELETE_BY_TABLE_ID =
            "DELETE FROM " + T_ABI_TABLE_SOURCE_PERM_NODE + " WHERE FTABLE_ID = ?";

    /** 插入权限节点一行 */
    public static final String INSERT_NODE =
            "INSERT INTO " + T_ABI_TABLE_SOURCE_PERM_NODE +
                    " (FID, FTABLE_ID, FPARENT_ID, FNODE_TYPE, FLOGIC_TYPE, FFIELD_ID, FOPERATOR, FVALUE_MODE, FVALUE) " +
                    "VALUES (?,?,?,?,?,?,?,?,?)";
}
