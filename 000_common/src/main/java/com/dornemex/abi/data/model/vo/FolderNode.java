/*
 * Tree node that holds an ordered list of child nodes.
 */
package com.dornemex.abi.data.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 可包含子节点的节点，子节点按加入顺序排列。
 */
public class FolderNode extends AbstractNode {

    private List<AbstractNode> children = new ArrayList<AbstractNode>();

    public void addChild(AbstractNode child) {
        // setChildren may store null, so the list is recreated here on the next add, and
        // getChildCount treats null as zero.
        if (children == null) {
            children = new ArrayList<AbstractNode>();
        }
        children.add(child);
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setChildren(List<AbstractNode> children) {
        this.children = children;
    }

    /**
     * The live list of children.
     */
    public List<AbstractNode> getChildren() {
        return children;
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }
}
