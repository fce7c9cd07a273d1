/*
 * Mirrors one row of the data profile table: the subject it belongs to, a build status with its
 * message, the theme and relation profiles as text, and the last modified time.
 */
package com.dornemex.abi.ai.dataprofile.model;

import java.sql.Timestamp;

/**
 * 数据画像主记录（T_ABI_AI_DATA_PROFILE 一行）
 */
public class DataProfileRecord {

    private String id;
    private String subjectId;
    /**
     * A primitive int, so an unset status reads as 0.
     */
    private int status;
    private String statusMsg;
    /**
     * Both profiles are held as strings, and this class never parses them.
     */
    private String themeProfile;
    private String relationProfile;
    /**
     * A java.sql.Timestamp, so sub-second precision is kept.
     */
    private Timestamp modifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public String getThemeProfile() {
        return themeProfile;
    }

    public void setThemeProfile(String themeProfile) {
        this.themeProfile = themeProfile;
    }

    public String getRelationProfile() {
        return relationProfile;
    }

    public void setRelationProfile(String relationProfile) {
        this.relationProfile = relationProfile;
    }

    public Timestamp getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Timestamp modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
