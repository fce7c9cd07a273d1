/*
 * Persisted message queued for a receiver. It holds the message as a JSON string plus the sender
 * and receiver open ids, a unionId, and links to a reply and a sharing. Read and deleted states
 * are boolean flags, so a deleted message remains a row with its flag set.
 */
package com.dornemex.abi.lightapp.model.share;

import com.dornemex.abi.lightapp.model.BaseDO;

/**
 * 待推送给接收人的消息，内容为消息的json
 */
public class MessageDO extends BaseDO {

    private static final long serialVersionUID = 1L;

    private String receiveOpenId;

    private String sendOpenId;

    private String unionId;

    /**
     * replyId and sharingId are primitive longs, so a message not tied to a reply or a sharing
     * carries 0 here rather than null.
     */
    private long replyId;

    private long sharingId;

    /**
     * The JSON is stored as plain text. This class neither parses nor checks it.
     */
    private String content;

    /**
     * The accessors isReaded and setReaded define the bean property name as "readed". Renaming the
     * accessors changes that property name for anything that maps by name.
     */
    private boolean isReaded;

    private boolean isDeleted;

    public String getReceiveOpenId() {
        return receiveOpenId;
    }

    public void setReceiveOpenId(String receiveOpenId) {
        this.receiveOpenId = receiveOpenId;
    }

    public String getSendOpenId() {
        return sendOpenId;
    }

    public void setSendOpenId(String sendOpenId) {
        this.sendOpenId = sendOpenId;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public long getReplyId() {
        return replyId;
    }

    public void setReplyId(long replyId) {
        this.replyId = replyId;
    }

    public long getSharingId() {
        return sharingId;
    }

    public void setSharingId(long sharingId) {
        this.sharingId = sharingId;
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

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
