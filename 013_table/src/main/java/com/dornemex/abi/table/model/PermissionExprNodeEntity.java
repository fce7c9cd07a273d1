/*
 * Mutable bean for one permission expression node stored as a flat row. Unlike ExprNode, it holds
 * no children, only a parentId and the owning tableId, so a tree is kept as several rows. The
 * condition fields match those of ExprNode one to one and are plain strings with no checks.
 */
package com.dornemex.abi.table.model;

/**
 * 权限表达式节点的扁平行，对应 T_ABI_TABLE_SOURCE_PERM_NODE 的一行；根节点的 parentId 为空
 */
public class PermissionExprNodeEntity {

    /**
     * Set by the caller; nothing here generates it.
     */
    private String fid;

    /**
     * The same for every node of one table's tree.
     */
    private String tableId;

    /**
     * Filled by the caller; nothing here checks that it matches another row.
     */
    private String parentId;

    private String nodeType;

    private String logicType;

    private String fieldId;

    private String operator;

    private String valueMode;

    /**
     * Stored as text, as in ExprNode.
     */
    private String value;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getLogicType() {
        return logicType;
    }

    public void setLogicType(String logicType) {
        this.logicType = logicType;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValueMode() {
        return valueMode;
    }

    public void setValueMode(String valueMode) {
        this.valueMode = valueMode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
