/*
 * Wraps one DSMetaRelation as an edge between two tables, taking the from entity as the left table
 * and the to entity as the right table, with a ColumnRef for the joined property on each side.
 * Join and relation types are read from the relation on each call, and the table-based lookups let
 * callers walk the edge in either direction.
 */
package com.dornemex.abi.query.api.utils.analyse.model;

import com.dornemex.abi.datasource.meta.DSMetaRelation;

/**
 * 表示Join边，连接表与表的边
 */
public class JoinEdge {
    private final String leftTable;
    private final String rightTable;
    private final ColumnRef leftColumn;
    private final ColumnRef rightColumn;
    private final DSMetaRelation dSMetaRelation;

    public JoinEdge(DSMetaRelation dSMetaRelation) {
        this.leftTable = dSMetaRelation.getFromEntity().getName();
        this.rightTable = dSMetaRelation.getToEntity().getName();
        this.leftColumn = new ColumnRef(leftTable, dSMetaRelation.getFromProperty().getName(), dSMetaRelation.getFromProperty().getDataType());
        this.rightColumn = new ColumnRef(rightTable, dSMetaRelation.getToProperty().getName(), dSMetaRelation.getToProperty().getDataType());
        this.dSMetaRelation = dSMetaRelation;
    }

    public String getLeftTable() {
        return leftTable;
    }

    public String getRightTable() {
        return rightTable;
    }

    public ColumnRef getLeftColumn() {
        return leftColumn;
    }

    public ColumnRef getRightColumn() {
        return rightColumn;
    }

    /**
     * 获取Join类型
     */
    public DSMetaRelation.DSMetaJoinType getJoinType() {
        return dSMetaRelation.getJoinType();
    }

    /**
     * 获取关系类型
     */
    public DSMetaRelation.DSMetaRelationType getRelationType() {
        return dSMetaRelation.getRelationType();
    }

    /**
     * 判断是否不涉及指定表
     */
    public boolean notInvolvesTable(String table) {
        // True only when the table is on neither side of the edge.
        return !leftTable.equals(table) && !rightTable.equals(table);
    }

    /**
     * 根据表名获取对应的列
     */
    public ColumnRef getColumnRefByTable(String tableName) {
        // When both sides name the same table, the left column is returned; a table on neither
        // side gives null.
        if (leftTable.equals(tableName)) {
            return getLeftColumn();
        }
        if (rightTable.equals(tableName)) {
            return getRightColumn();
        }
        return null;
    }

}
