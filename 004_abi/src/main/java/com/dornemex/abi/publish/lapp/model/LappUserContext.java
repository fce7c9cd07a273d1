/*
 * Holds the identity used when publishing to an app: a user id, the id and type of that user on
 * the target app, and a corp id. UserType maps each kind of user to a short string code for
 * storage. AppType links each of its eight apps to one UserType. getLappUserType returns the code
 * rather than the enum, so callers read a string.
 */
package com.dornemex.abi.publish.lapp.model;

import com.dornemex.abi.util.StringUtils;

public class LappUserContext {

    private String userId;
    
    private String lappUserId;
    
    private UserType lappUserType;
    
    private String corpId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLappUserId() {
        return lappUserId;
    }

    public void setLappUserId(String lappUserId) {
        this.lappUserId = lappUserId;
    }
    
    /**
     * Returns null when no type is set, and otherwise the stored code, so WXQYH_CORPID_USERID
     * gives "30". The setter takes the enum while the getter returns a String.
     */
    public String getLappUserType() {
        if (lappUserType == null) {
            return null;
        }
        return lappUserType.toPersistance();
    }
    
    public void setLappUserType(UserType lappUserType) {
        this.lappUserType = lappUserType;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }
    
    public static enum UserType {
        
        YZJ_OPENID("10"),
        DINGDING_CORPID_USERID("20"),
        WXQYH_CORPID_USERID("30"),
        MISSION_CLOUD_PHONE("40"),
        ROBOT_PUSH("50"),
        DINGDING_OFFLINE_CORPID_USERID("60"),
        WELINK_CORPID_USERID("70"),
        WXXCX_PHONE("80"),
        ALL("90"),
        THIRD_PARTY("99"),
        JDY_USERID("A0");
        
        
        private String id;
        
        private UserType(String id) {
            this.id = id;
        }
        
        public String toPersistance() {
            return this.id;
        }
        
        /**
         * Matches the exact, case-sensitive code, so "A0" gives JDY_USERID while "a0" gives null.
         * Null, empty or unknown input all give null, because no code equals them.
         */
        public static UserType fromPersistance(String id) {
            if (StringUtils.isNotEmpty(id)) {
                for (UserType userType : values()) {
                    if (userType.toPersistance().equals(id)) {
                        return userType;
                    }
                }
            }
            return null;
        }
    }
    
    /**
     * Each constant points to one UserType. The lowercase constant names are what name() and
     * valueOf use.
     */
    public static enum AppType {
        
        yzj(UserType.YZJ_OPENID),
        dingdingoffline(UserType.DINGDING_OFFLINE_CORPID_USERID),
        wxqyh(UserType.WXQYH_CORPID_USERID),
        missioncloud(UserType.MISSION_CLOUD_PHONE),
        welink(UserType.WELINK_CORPID_USERID),
        wxxcx(UserType.WXXCX_PHONE),
        thirdparty(UserType.THIRD_PARTY),
        jdy(UserType.JDY_USERID);
        
        private UserType userType;
        
        private AppType(UserType userType) {
            this.userType = userType;
        }
        
        public UserType toPersistance() {
            return this.userType;
        }
        
        /**
         * Compares with ==, which for enum constants gives the same answer as equals, and returns
         * the first match. DINGDING_CORPID_USERID, ROBOT_PUSH, ALL and null have no AppType and
         * give null.
         */
        public static AppType getAppTypeByUserType(UserType currentUserType){
            for (AppType appType : values()) {
                if (appType.toPersistance() == currentUserType) {
                    return appType;
                }
            }
            return null;
        }
    }
}
