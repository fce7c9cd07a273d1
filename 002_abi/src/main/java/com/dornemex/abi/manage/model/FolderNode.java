/*
 * Holds a theme tree in memory, where each node is a theme group or a theme. Children keep the
 * order in which addChild received them, and a caller can use containChild to look for a
 * same-named child before adding another one.
 */
package com.dornemex.abi.manage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题树的节点：主题分组或者主题（看板），子节点按加入顺序排列。
 */
public class FolderNode {
    private String name;
    private String themeId;
    private String themeType;
    private boolean preset;
    private List<String> relativeTheme;
    /**
     * Created eagerly, so getChildren never returns null and getChildCount is 0 for a leaf.
     * getChildren returns this live list, so edits to it change the tree.
     */
    private List<FolderNode> children = new ArrayList<FolderNode>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getThemeType() {
        return themeType;
    }

    public void setThemeType(String themeType) {
        this.themeType = themeType;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public List<String> getRelativeTheme() {
        return relativeTheme;
    }

    public void setRelativeTheme(List<String> relativeTheme) {
        this.relativeTheme = relativeTheme;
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
            // Matches on name only, ignoring themeId and type. Unnamed children never match, and a
            // null name on the argument matches nothing because equals(null) is false.
            if (child.getName() != null && child.getName().equals(node.getName())) {
                return true;
            }
        }
        return false;
    }
}
