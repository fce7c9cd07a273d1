/*
 * Extends a folder with both its child folders and the subjects directly inside it. Each list is
 * created on its first add, so an empty folder has null lists, and the test reads a subject two
 * levels down as children[0].children[0].subjects[0].
 */
package com.dornemex.abi.subject.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题树节点：子目录及目录下的主题
 */
public class SubjectTreeVO extends SubjectDirectoryVO {

    private List<SubjectTreeVO> children;
    private List<SubjectVO> subjects;

    public List<SubjectTreeVO> getChildren() {
        return children;
    }

    public void setChildren(List<SubjectTreeVO> children) {
        this.children = children;
    }

    public void setSubjects(List<SubjectVO> subjects) {
        this.subjects = subjects;
    }

    public void addChild(SubjectTreeVO child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addSubjectData(SubjectVO subject) {
        if (subjects == null) {
            subjects = new ArrayList<>();
        }
        subjects.add(subject);
    }
}
