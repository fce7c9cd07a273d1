/*
 * Holds, per user, the state of the installed system theme package. state is a boxed Integer, so
 * it reads null until it is set, not 0.
 */
package com.dornemex.abi.manage.model;

/**
 * The version of the system theme package installed for a user (T_ABI_Theme_Sys_Pkg_State).
 */
public class ThemeSysPkgStatePO {
    private String userID;
    private Integer state;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
