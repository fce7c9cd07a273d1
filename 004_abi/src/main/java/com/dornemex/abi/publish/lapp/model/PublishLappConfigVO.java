/*
 * Extends PublishLappConfig with the target-app user id and type, a corp id and an app image file.
 * These mirror the fields that LappUserContext carries.
 */
package com.dornemex.abi.publish.lapp.model;

public class PublishLappConfigVO extends PublishLappConfig {
    
    private String lappUserId;
    
    /**
     * Held as a string, the same type LappUserContext.getLappUserType returns, rather than the
     * UserType enum. Nothing here checks that it is a known code.
     */
    private String lappUserType;
    
    private String corpId;
    
    private String appImageFile;
    
    public String getLappUserId() {
        return lappUserId;
    }
    
    public void setLappUserId(String lappUserId) {
        this.lappUserId = lappUserId;
    }
    
    public String getLappUserType() {
        return lappUserType;
    }
    
    public void setLappUserType(String lappUserType) {
        this.lappUserType = lappUserType;
    }
    
    public String getCorpId()
    {
        return corpId;
    }
    
    public void setCorpId(String corpId)
    {
        this.corpId = corpId;
    }

    public String getAppImageFile() {
        return appImageFile;
    }

    public void setAppImageFile(String appImageFile) {
        this.appImageFile = appImageFile;
    }

}
