/*
 * Pairs a collaboration space's id and display name with the subjects listed under it; setSubjects
 * keeps the list it is given without copying it.
 */
package com.dornemex.abi.subject.model;

import java.util.List;

/**
 * 一个协作空间及其中可访问的主题
 */
public class SpaceSubjectVO {

    private String spaceId;
    private String spaceName;
    private List<SubjectVO> subjects;

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public void setSubjects(List<SubjectVO> subjects) {
        this.subjects = subjects;
    }
}
