/*
 * Nests subject folders by adding a child list to SubjectDirectoryVO; children stays null until
 * addChild creates it, and the test finds a nested folder by id through getDirectoryTree.
 */
package com.dornemex.abi.subject.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题目录树节点
 */
public class SubjectDirectoryTreeVO extends SubjectDirectoryVO {

    private List<SubjectDirectoryTreeVO> children;

    public List<SubjectDirectoryTreeVO> getChildren() {
        return children;
    }

    public void setChildren(List<SubjectDirectoryTreeVO> children) {
        this.children = children;
    }

    public void addChild(SubjectDirectoryTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
}
