/*
 * Branch node of a resource tree: node type "dir", holding child nodes that may themselves be
 * directories.
 */
package com.dornemex.abi.newdashboard.model;

import java.util.List;

public class ResourceDirectoryVO extends AbstractResourceVO {

    private List<AbstractResourceVO> children;

    public ResourceDirectoryVO(){
        this.setNodeType("dir");
    }

    public List<AbstractResourceVO> getChildren() {
        return children;
    }

    public void setChildren(List<AbstractResourceVO> children) {
        this.children = children;
    }
}
