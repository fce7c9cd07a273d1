/*
 * Lets folders nest by adding a child list; children stays null until the first addChild creates
 * it, so a leaf has no list at all rather than an empty one.
 */
package com.dornemex.abi.resource.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题资源目录树节点
 */
public class ResourceDirectoryTreeVO extends ResourceDirectoryVO {

    private List<ResourceDirectoryTreeVO> children;

    public List<ResourceDirectoryTreeVO> getChildren() {
        return children;
    }

    public void setChildren(List<ResourceDirectoryTreeVO> children) {
        this.children = children;
    }

    public void addChild(ResourceDirectoryTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
