/*
 * Like as exchanged with clients. It has the same who-and-what fields as PraiseDO, plus the row
 * id, the creation time and the cancel flag, so one type can carry both giving and withdrawing a
 * like.
 */
package com.dornemex.abi.lightapp.model.share;

import java.util.Date;

/**
 * 赞信息，cancel为true时取消赞
 */
public class PraiseVO {

    private long id;

    private long sharingTargetId;

    private String openId;

    private String userName;

    private String avatar;

    /**
     * Defaults to false when never set, so an instance whose flag was left untouched describes
     * giving a like.
     */
    private boolean cancel;

    /**
     * The getter returns the stored Date instance itself. A caller that mutates it changes this
     * object's value.
     */
    private Date createTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
