/*
 * Collects what is needed to save one message and address it. Type, level, business type and app
 * type are held as enums, alongside the id, title, raw content, business id and the list of
 * receiver ids.
 */
package com.dornemex.abi.message.model.vo;

import com.dornemex.abi.message.model.AppTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import java.util.List;

/**
 * 待保存的一条消息及其接收人
 */
public class SaveMessageVo {

    private String messageId;
    /**
     * An enum here, while MessagePO keeps the string code. The enum's getMessageType gives that
     * code, for example "1" for BIZ_NEWS.
     */
    private MessageTypeEnum messageType;
    private MessageLevelTypeEnum messageLevel;
    private String messageTitle;
    /**
     * The setter keeps the caller's array and the getter returns that same array, so both sides
     * share the bytes.
     */
    private byte[] messageContent;
    private BizTypeEnum bizType;
    private String bizId;
    private AppTypeEnum appType;
    /**
     * Stored as given, not copied. It stays null if no list was ever set.
     */
    private List<String> receiverIdList;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public MessageTypeEnum getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public MessageLevelTypeEnum getMessageLevel() {
        return messageLevel;
    }

    public void setMessageLevel(MessageLevelTypeEnum messageLevel) {
        this.messageLevel = messageLevel;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public byte[] getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    public BizTypeEnum getBizType() {
        return bizType;
    }

    public void setBizType(BizTypeEnum bizType) {
        this.bizType = bizType;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public void setAppType(AppTypeEnum appType) {
        this.appType = appType;
    }

    public List<String> getReceiverIdList() {
        return receiverIdList;
    }

    public void setReceiverIdList(List<String> receiverIdList) {
        this.receiverIdList = receiverIdList;
    }
}
