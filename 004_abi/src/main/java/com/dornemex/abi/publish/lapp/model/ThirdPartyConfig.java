/*
 * Configures a third-party app by record id, app id and image file, and states the kind of user
 * identifier it uses as an AppUserType. AppUserType maps each kind to a one-character code and
 * back.
 */
package com.dornemex.abi.publish.lapp.model;

public class ThirdPartyConfig {
    private String id;
    private String appId;
    private AppUserType appUserType;
    private String appImageFile;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public AppUserType getAppUserType() {
        return appUserType;
    }

    public void setAppUserType(AppUserType appUserType) {
        this.appUserType = appUserType;
    }

    public String getAppImageFile() {
        return appImageFile;
    }

    public void setAppImageFile(String appImageFile) {
        this.appImageFile = appImageFile;
    }


    public static enum AppUserType {
        
        USER_NAME("1"),
        PHONE("2"),
        EMAIL("3");
        
        private String id;
        
        private AppUserType(String id) {
            this.id = id;
        }
        
        public String toPersistance() {
            return id;
        }
        
        /**
         * Returns the constant with the exact code, so "2" gives PHONE, and null when none
         * matches. A null id also gives null, because equals(null) is false for every code. There
         * is no empty-string guard as in LappUserContext.UserType.
         */
        public static AppUserType fromPersistance(String id) {
            for (AppUserType appUserType : values()) {
                if (appUserType.toPersistance().equals(id)) {
                    return appUserType;
                }
            }
            return null;
        }
    }
}
