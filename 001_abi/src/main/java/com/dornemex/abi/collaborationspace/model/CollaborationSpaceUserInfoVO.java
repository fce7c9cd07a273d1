/*
 * Adds a free-form map of user details to the collaboration space view; callers fill it only
 * through the setter.
 */
package com.dornemex.abi.collaborationspace.model;

import java.util.Map;

/**
 * 用户默认协作空间及该用户的名称、头像
 */
public class CollaborationSpaceUserInfoVO extends CollaborationSpaceVO {

    private Map<String, Object> userInfo;

    public void setUserInfo(Map<String, Object> userInfo) {
        this.userInfo = userInfo;
    }
}
