/*
 * A node of the resource tree that holds both resource items and child nodes, with total caching
 * the count that calculateTotal fills. addChild and setResources do not update total, so
 * calculateTotal has to run on the root once the tree is complete, or the totals read are stale.
 */
package com.dornemex.abi.resource.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 资源树节点（资源类型或目录）；total 为该节点及其下所有目录中的资源数
 */
public class ResourceTreeNodeVO {

    private String id;
    private String name;
    private String parentId;
    private String resourceType;
    private List<ResourceTreeItemVO> resources;
    private List<ResourceTreeNodeVO> children;
    private int total;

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public List<ResourceTreeItemVO> getResources() {
        return resources;
    }

    public void setResources(List<ResourceTreeItemVO> resources) {
        this.resources = resources;
    }

    public List<ResourceTreeNodeVO> getChildren() {
        return children;
    }

    public void setChildren(List<ResourceTreeNodeVO> children) {
        this.children = children;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * children stays null until the first child, so readers must treat null as no children.
     */
    public void addChild(ResourceTreeNodeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Counts the resources of this node and of all nodes below it, filling total on each.
     */
    public int calculateTotal() {
        // A null resources list counts as zero; for a node with 2 resources and two children
        // holding 1 and 3, each child sets its own total first and this node gets 2 + 1 + 3 = 6.
        int count = resources == null ? 0 : resources.size();
        if (children != null) {
            for (ResourceTreeNodeVO child : children) {
                count += child.calculateTotal();
            }
        }
        total = count;
        return count;
    }
}
