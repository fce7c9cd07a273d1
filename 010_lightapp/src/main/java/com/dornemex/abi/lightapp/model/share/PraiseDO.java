/*
 * Persisted like on a sharing target. It records who gave it as an openId, a display name and an
 * avatar. It extends CoreBaseDO, not BaseDO like the other share rows, and has no deleted flag.
 */
package com.dornemex.abi.lightapp.model.share;

import com.dornemex.abi.lightapp.model.CoreBaseDO;

/**
 * 赞
 */
public class PraiseDO extends CoreBaseDO {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the sharing target that received the like.
     */
    private long sharingTargetId;

    private String openId;

    private String userName;

    private String avatar;

    public long getSharingTargetId() {
        return sharingTargetId;
    }

    public void setSharingTargetId(long sharingTargetId) {
        this.sharingTargetId = sharingTargetId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
