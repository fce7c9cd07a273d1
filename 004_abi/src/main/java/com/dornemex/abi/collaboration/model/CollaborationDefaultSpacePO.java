/*
 * Maps a user, whose ID is stored in id, to the ID of that user's default collaboration space.
 */
package com.dornemex.abi.collaboration.model;

/**
 * 用户的默认协作空间，id 为用户ID
 */
public class CollaborationDefaultSpacePO {

    private String id;
    private String spaceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }
}
