/*
 * Lists the apps that host the light app and maps an external UserType to one of them. Both
 * DingDing user types map to DINGDING, and any type without its own case falls to THIRD_PARTY.
 */
package com.dornemex.abi.lightapp.thirdapp;

import com.dornemex.abi.lightapp.model.user.UserType;

/**
 * 轻应用所在的第三方应用
 */
public enum AppType {

    YZJ, DINGDING, WXQYH, MISSION_CLOUD, ROBOT, WELINK, WXXCX, THIRD_PARTY, JDY, ALL;

    public static AppType getAppTypeByUserType(UserType userType) {
        // Null yields null rather than THIRD_PARTY, and getAppType passes that on as a null app
        // type.
        if (userType == null) {
            return null;
        }
        switch (userType) {
            case YZJ_OPENID:
                return YZJ;
            case DINGDING_CORPID_USERID:
            case DINGDING_OFFLINE_CORPID_USERID:
                return DINGDING;
            case WXQYH_CORPID_USERID:
                return WXQYH;
            case MISSION_CLOUD_PHONE:
                return MISSION_CLOUD;
            case ROBOT_PUSH:
                return ROBOT;
            case WELINK_CORPID_USERID:
                return WELINK;
            case WXXCX_PHONE:
                return WXXCX;
            case JDY_USERID:
                return JDY;
            case ALL:
                return ALL;
            // A UserType constant added later maps to THIRD_PARTY until it gets its own case here.
            default:
                return THIRD_PARTY;
        }
    }
}
