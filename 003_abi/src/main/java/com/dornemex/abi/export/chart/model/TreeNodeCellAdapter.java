/*
 * Wraps a TreeNodeCell for header export. Type, text, level and last-child level are read live
 * from the wrapped cell, while four layout flags are kept here and set by callers during export.
 * The flags are never written back to the cell, and equality rests on the cell alone.
 */
package com.dornemex.abi.export.chart.model;

import com.dornemex.abi.core.model.exhibition.longer.headcell.TreeNodeCell;

/**
 * 导出动态表头树节点适配器
 * 通过委托模式明确该类只需要使用的字段
 */
public class TreeNodeCellAdapter {
    //委托对象
    private TreeNodeCell model;
    //记录中间数据
    //是否是树节点的叶子节点
    private boolean isLeaf;
    private boolean isLastChild;
    //该层级节点是否展开
    private boolean isExpanded;
    //是否水平绘制
    private boolean isHorizontal;

    /**
     * The cell is stored without a null check, and the delegated getters, equals and hashCode all
     * dereference it, so it must be non-null.
     */
    public TreeNodeCellAdapter(TreeNodeCell model) {
        this.model = model;
    }

    /* getter */
    public boolean isLeaf() {
        return isLeaf;
    }

    public boolean isLastChild() {
        return isLastChild;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }

    /* delegated getter */
    public String getType() {
        return model.getType();
    }

    public String getText() {
        return model.getText();
    }

    public int getLevel() {
        return model.getLevel();
    }

    public int getLastChildLevel() {
        return model.getLastChildLevel();
    }

    /* setter */
    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public void setLastChild(boolean lastChild) {
        isLastChild = lastChild;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public void setHorizontal(boolean horizontal) {
        isHorizontal = horizontal;
    }

    /* basic method */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TreeNodeCellAdapter)) {
            return false;
        }
        // Flags are ignored, so adapters over equal cells are equal even when their flags differ;
        // hashCode follows suit, keeping hash keys stable as flags change.
        return model.equals(((TreeNodeCellAdapter) obj).model);
    }

    @Override
    public int hashCode() {
        return model.hashCode();
    }

}
