/*
 * Holds the options of a parent-child dimension as one flat list in depth-first order, each node
 * carrying its depth, and exposes them through IDiscretePreparedValue like the flat options. The
 * tree exists only as list order plus level; nodes hold no parent links.
 */
package com.dornemex.abi.core.model.exhibition.common.filter;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.List;

/**
 * 树形（父子维度）可选值，节点按深度优先平铺，level 为层级
 */
public class TreeSelectableValues extends AbstractPreparedValue implements IDiscretePreparedValue {

    public static class Node implements IDiscretePreparedValue.IDiscreteItem {

        /**
         * 一个节点的内存占用（不含值与文本字符串本身）
         */
        public static final int HEAPSIZE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT + OccupyByte.REFERENCE * 2 + OccupyByte.INT + OccupyByte.BOOLEAN);

        private String value;
        private String text;
        /**
         * Depth of the node in the tree. With depth-first order, levels 1, 2, 2, 1 mean the second
         * and third nodes are children of the first, and the fourth is its sibling.
         */
        private int level;
        private boolean selected;

        @Override
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private List<Node> values;

    public TreeSelectableValues() {
        super(TYPE_TREE);
    }

    @Override
    public List<Node> getValues() {
        return values;
    }

    public void setValues(List<Node> values) {
        this.values = values;
    }
}
