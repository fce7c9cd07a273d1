/*
 * A plain view object for one user: an id, a display name, two name parts and an onlyLapp flag.
 */
package com.dornemex.abi.publish.model;

/**
 * 用户信息
 */
public class UserInfoVO {

    private String userId;
    private String userName;
    private String firstPartName;
    private String secondPartName;
    /**
     * A Boolean rather than a boolean, so it stays null until set and callers must allow for three
     * states. Auto-unboxing a null value into a boolean throws NullPointerException.
     */
    private Boolean onlyLapp;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstPartName() {
        return firstPartName;
    }

    public void setFirstPartName(String firstPartName) {
        this.firstPartName = firstPartName;
    }

    public String getSecondPartName() {
        return secondPartName;
    }

    public void setSecondPartName(String secondPartName) {
        this.secondPartName = secondPartName;
    }

    public Boolean getOnlyLapp() {
        return onlyLapp;
    }

    public void setOnlyLapp(Boolean onlyLapp) {
        this.onlyLapp = onlyLapp;
    }
}
