/*
 * Carries the analysis being shared and its creator's id, name and avatar as four strings. Values
 * pass through unchanged and stay null until set.
 */
package com.dornemex.abi.publish.target.lapp.model;

/**
 * The sharer of a pushed analysis, sent to the light-app server as the "model" of a new share.
 */
public class PushSharePersonInfo {
    private String analysisId;
    private String creatorId;
    private String creatorName;
    /**
     * Stored as given, and its form is not checked.
     */
    private String avatar;

    public String getAnalysisId() {
        return analysisId;
    }

    public void setAnalysisId(String analysisId) {
        this.analysisId = analysisId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
