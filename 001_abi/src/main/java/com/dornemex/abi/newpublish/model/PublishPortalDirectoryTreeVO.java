/*
 * Adds a child list to the directory view so directories can be nested into a tree.
 */
package com.dornemex.abi.newpublish.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 门户目录树节点
 */
public class PublishPortalDirectoryTreeVO extends PublishPortalDirectoryVO {

    private List<PublishPortalDirectoryTreeVO> children;

    public List<PublishPortalDirectoryTreeVO> getChildren() {
        return children;
    }

    public void setChildren(List<PublishPortalDirectoryTreeVO> children) {
        this.children = children;
    }

    /**
     * Creates the list on first use and appends in call order; a directory with no children keeps
     * a null list.
     */
    public void addChild(PublishPortalDirectoryTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
