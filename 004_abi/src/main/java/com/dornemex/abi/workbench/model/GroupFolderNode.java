/*
 * A folder node whose children list starts empty. The getter returns the live list, and the setter
 * replaces it outright.
 */
package com.dornemex.abi.workbench.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作台分组树中的分组（文件夹），包含下级节点
 */
public class GroupFolderNode<T extends AbstractMenuNode> extends AbstractMenuNode {

    private List<T> children = new ArrayList<T>();

    public List<T> getChildren() {
        return children;
    }

    public void setChildren(List<T> children) {
        this.children = children;
    }
}
