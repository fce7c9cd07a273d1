/*
 * Holds a publish id together with a list of authorized users, each user given as a
 * string-to-string map.
 */
package com.dornemex.abi.lightapp.model.analysis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PublishInfoVO {

    private String publishId;

    /**
     * Starts as an empty list so callers can add entries without a null check, though the setter
     * can replace it with any list or with null.
     */
    private List<Map<String, String>> authorizedUsers = new ArrayList<>();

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
