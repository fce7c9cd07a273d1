/*
 * Pairs a publish id with the users authorized for it, each given as a string-to-string map.
 * Unlike in LappAnalysisInfo, the list starts null until set.
 */
package com.dornemex.abi.publish.lapp.model;

import java.util.List;
import java.util.Map;

public class PermissionLappContext {

    private String publishId;
    
    private List<Map<String, String>> authorizedUsers;
    
    public String getPublishId() {
        return publishId;
    }
    
    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }
    public List<Map<String, String>> getAuthorizedUsers() {
        return authorizedUsers;
    }
    
    public void setAuthorizedUsers(List<Map<String, String>> authorizedUsers) {
       this.authorizedUsers = authorizedUsers;
    }

}
