/*
 * The base of the workbench group tree nodes, carrying only an id and a name; GroupFolderNode adds
 * the children.
 */
package com.dornemex.abi.workbench.model;

/**
 * 工作台分组树的节点
 */
public abstract class AbstractMenuNode {

    private String id;

    private String name;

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
}
