/*
 * Plain data holder for one line of a file usage list: the recorded file's source object, owner,
 * display name and type, its creation time and size as ready-made text, and where the source
 * object sits. It holds no logic: each getter returns what its setter stored. Unset fields stay
 * null, or 0 and false for createDate and sourceExist.
 */
package com.dornemex.abi.filesystem.manager.fileresource.model;

/**
 * A row of the file usage lists: a recorded file and what it comes from.
 */
public class FileResourceVO {

    private String fromId;
    private String userId;
    private String displayName;
    private String fromType;
    /**
     * createDate and createDateFormat are set separately. Nothing here derives the text from the
     * number, so a caller that fills one must fill the other itself.
     */
    private long createDate;
    private String createDateFormat;
    /**
     * The size is kept as a String and is never parsed or formatted here.
     */
    private String fileSizeNoFormat;
    private String fromName;
    /**
     * fromPath, fromPathName and concatInfo are independent fields; none of them is computed from
     * another here.
     */
    private String fromPath;
    private String fromPathName;
    private String fromTargetType;
    private String fromSourceType;
    /**
     * Defaults to false, so a row reads as having no source until a caller sets it.
     */
    private boolean sourceExist;
    /** the '/'-joined information of the object the file comes from (the FROMPATH column) */
    private String concatInfo;

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getCreateDateFormat() {
        return createDateFormat;
    }

    public void setCreateDateFormat(String createDateFormat) {
        this.createDateFormat = createDateFormat;
    }

    public String getFileSizeNoFormat() {
        return fileSizeNoFormat;
    }

    public void setFileSizeNoFormat(String fileSizeNoFormat) {
        this.fileSizeNoFormat = fileSizeNoFormat;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getFromPath() {
        return fromPath;
    }

    public void setFromPath(String fromPath) {
        this.fromPath = fromPath;
    }

    public String getFromPathName() {
        return fromPathName;
    }

    public void setFromPathName(String fromPathName) {
        this.fromPathName = fromPathName;
    }

    public String getFromTargetType() {
        return fromTargetType;
    }

    public void setFromTargetType(String fromTargetType) {
        this.fromTargetType = fromTargetType;
    }

    public String getFromSourceType() {
        return fromSourceType;
    }

    public void setFromSourceType(String fromSourceType) {
        this.fromSourceType = fromSourceType;
    }

    public boolean isSourceExist() {
        return sourceExist;
    }

    public void setSourceExist(boolean sourceExist) {
        this.sourceExist = sourceExist;
    }

    public String getConcatInfo() {
        return concatInfo;
    }

    public void setConcatInfo(String concatInfo) {
        this.concatInfo = concatInfo;
    }
}
