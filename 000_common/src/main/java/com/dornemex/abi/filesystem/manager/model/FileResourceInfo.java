/*
 * Mutable holder of the details recorded for one persistent file. Every field starts null, and the
 * setters store values as given, without checks.
 */
package com.dornemex.abi.filesystem.manager.model;

/**
 * What is recorded in T_ABI_FILE_RESOURCE about a persistent file once it is written: its owner,
 * space, display name and the object it belongs to.
 */
public class FileResourceInfo {

    private String userId;

    private String spaceId;

    private String displayName;

    /**
     * Id of the object, of the origin named by fromType, that the file belongs to.
     */
    private String fromId;

    /**
     * Kept as the enum. ResourceFromType.toPersistance gives the text that is stored.
     */
    private ResourceFromType fromType;

    /**
     * Typed as PersistentFileType, so a temporary kind cannot be recorded here.
     */
    private PersistentFileType fileType;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public ResourceFromType getFromType() {
        return fromType;
    }

    public void setFromType(ResourceFromType fromType) {
        this.fromType = fromType;
    }

    public PersistentFileType getFileType() {
        return fileType;
    }

    public void setFileType(PersistentFileType fileType) {
        this.fileType = fileType;
    }
}
