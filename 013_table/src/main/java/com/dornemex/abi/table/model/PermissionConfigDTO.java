/*
 * Bean pairing a table id with the root of its permission expression tree; the root holds the
 * whole tree through its children.
 */
package com.dornemex.abi.table.model;

/**
 * 表的权限配置：tableId 与权限表达式树的根节点（无配置时为 null）
 */
public class PermissionConfigDTO {

    private String tableId;

    private ExprNode rootNode;

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public ExprNode getRootNode() {
        return rootNode;
    }

    public void setRootNode(ExprNode rootNode) {
        this.rootNode = rootNode;
    }
}
