/*
 * Links a user to the workbench chosen as that user's default, together with the link row's own
 * id.
 */
package com.dornemex.abi.workbench.model;

/**
 * The default workbench of a user.
 */
public class WorkbenchDefaultPO {
    private String id;
    private String workbenchId;
    /**
     * Spelled userID, so its bean accessors are getUserID and setUserID, unlike userId in the
     * other workbench classes.
     */
    private String userID;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWorkbenchId() {
        return workbenchId;
    }

    public void setWorkbenchId(String workbenchId) {
        this.workbenchId = workbenchId;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
