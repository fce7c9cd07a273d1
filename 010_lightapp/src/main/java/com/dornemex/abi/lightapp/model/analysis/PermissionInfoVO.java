/*
 * Holds who granted a view permission and when, with the time kept as a String rather than a Date.
 */
package com.dornemex.abi.lightapp.model.analysis;

/**
 * 查看权限信息
 */
public class PermissionInfoVO {

    /**
     * 授权人
     */
    private String authorizerName;
    /**
     * 授权时间
     */
    private String createTime;

    public String getAuthorizerName() {
        return authorizerName;
    }

    public void setAuthorizerName(String authorizerName) {
        this.authorizerName = authorizerName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
