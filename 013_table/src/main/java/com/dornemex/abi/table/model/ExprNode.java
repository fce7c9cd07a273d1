/*
 * Mutable bean for one node of a permission expression tree. Each node holds its children list
 * directly, so a whole tree hangs from one root node. All fields are plain strings, so node type,
 * logic type, operator and value mode are not checked here; in the tests, for example, a leaf uses
 * operator "EQ" with value mode "CONST".
 */
package com.dornemex.abi.table.model;

import java.util.List;

/**
 * 权限表达式树节点：GROUP 节点以 logicType（0 AND / 1 OR）组合 children，LEAF 节点为 fieldId operator value 条件
 */
public class ExprNode {

    /**
     * Set by the caller; nothing here generates it.
     */
    private String nodeId;

    private String nodeType;

    /**
     * Kept as text, for example "0".
     */
    private String logicType;

    private String fieldId;

    private String operator;

    private String valueMode;

    /**
     * Always text, whatever the field's data type; valueMode records how it is read.
     */
    private String value;

    /**
     * May be null. The getter returns the stored list itself, so changes made through it change
     * this node.
     */
    private List<ExprNode> children;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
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

    public List<ExprNode> getChildren() {
        return children;
    }

    public void setChildren(List<ExprNode> children) {
        this.children = children;
    }
}
