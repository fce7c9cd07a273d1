/*
 * Base for nodes of the dashboard resource tree, holding the id, display name and node kind shared
 * by directories and resources.
 */
package com.dornemex.abi.newdashboard.model;

/**
 * 仪表板资源树的节点：nodeType 为 "dir"（目录）或 "resource"（图表、报告）
 */
public abstract class AbstractResourceVO {

    private String id;
    private String name;
    /**
     * A plain string with no check here, so any value set is kept as given.
     */
    private String nodeType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
}
