/*
 * In-memory tree of map groups and maps used for import and export. Children stay in insertion
 * order, and getChildren returns the live list, which is never null.
 */
package com.dornemex.abi.map.imexport.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图树的节点：地图分组或者地图，子节点按加入顺序排列。
 */
public class FolderNode {
    private String name;
    private String mapId;
    private String mapType;
    private List<FolderNode> children = new ArrayList<FolderNode>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getMapType() {
        return mapType;
    }

    public void setMapType(String mapType) {
        this.mapType = mapType;
    }

    public List<FolderNode> getChildren() {
        return children;
    }

    public void addChild(FolderNode child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * 是否已有同名的子节点（分组按名字匹配）
     */
    public boolean containChild(FolderNode node) {
        for (FolderNode child : children) {
            // Only names are compared, never mapId or mapType. A child with a null name is
            // skipped, and a null name on the argument matches no child.
            if (child.getName() != null && child.getName().equals(node.getName())) {
                return true;
            }
        }
        return false;
    }
}
