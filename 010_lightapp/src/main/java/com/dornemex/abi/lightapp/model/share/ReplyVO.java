/*
 * Reply as returned to clients. It has ReplyDO's sender, receiver and text fields, plus the row id
 * and the creation time, and no deleted flag.
 */
package com.dornemex.abi.lightapp.model.share;

import java.util.Date;

/**
 * 点评回复信息
 */
public class ReplyVO {

    private long id;

    private long sharingTargetId;

    private String senderOpenId;

    private String senderName;

    private String avatar;

    private String receiveOpenId;

    private String content;

    /**
     * The accessors isReaded and setReaded give the bean property name "readed", matching ReplyDO.
     */
    private boolean isReaded;

    /**
     * The getter returns the stored Date instance, so mutating it changes this object.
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

    public String getSenderOpenId() {
        return senderOpenId;
    }

    public void setSenderOpenId(String senderOpenId) {
        this.senderOpenId = senderOpenId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getReceiveOpenId() {
        return receiveOpenId;
    }

    public void setReceiveOpenId(String receiveOpenId) {
        this.receiveOpenId = receiveOpenId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isReaded() {
        return isReaded;
    }

    public void setReaded(boolean isReaded) {
        this.isReaded = isReaded;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
