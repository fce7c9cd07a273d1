/*
 * Plain record of one email send attempt. It holds the config and publish the attempt belongs to,
 * its name, its creation time as both a Long and preformatted text, its file size and trigger
 * type, and a status code matched against five int constants.
 */
package com.dornemex.abi.publish.target.email.model;

import com.dornemex.abi.publish.target.lapp.model.PushTriggerTypeEnum;

public class EmailSendLog {
    /**
     * 发送失败
     */
    public static final int FAIL = 0;
    /**
     * 发送成功
     */
    public static final int SUCCESS = 1;
    /**
     * 部分成功
     */
    public static final int PART_SUCCESS = 2;
    /**
     * 剩余可调度数为0
     */
    public static final int INSUFFICIENT_SCHEDULING_TIMES = 3;

    /**
     * 预警规则未达到阈值
     */
    public static final int WARNINGRULE_UNMATCHED = 4;

    /**
     * 主键id
     */
    private String id;

    /**
     * 发送日志名称
     */
    private String name;

    /**
     * email配置id
     */
    private String configId;

    /**
     * 发布id
     */
    private String publishId;

    /**
     * 创建时间
     */
    private Long createTime;

    /**
     * 创建时间格式化
     */
    private String createFormatTime;

    /**
     * 发送状态
     */
    private int sendEmailsStatus;

    /**
     * Size is held as text, so any unit or formatting is whatever the setter was given.
     */
    private String fileSize;

    private PushTriggerTypeEnum triggerType;

    /**
     * A new log has null fields and status 0, which equals FAIL until setSendEmailsStatus is
     * called.
     */
    public EmailSendLog() {

    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public int getSendEmailsStatus() {
        return sendEmailsStatus;
    }

    /**
     * Accepts any int; nothing limits it to the 0-4 constants, so an unknown code is stored as
     * given.
     */
    public void setSendEmailsStatus(int sendEmailsStatus) {
        this.sendEmailsStatus = sendEmailsStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    /**
     * Boxed Long, so it may be null when never set, and unboxing that null throws
     * NullPointerException.
     */
    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    /**
     * Set independently of createTime; nothing here keeps the two in step.
     */
    public String getCreateFormatTime() {
        return createFormatTime;
    }

    public void setCreateFormatTime(String createFormatTime) {
        this.createFormatTime = createFormatTime;
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public PushTriggerTypeEnum getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(PushTriggerTypeEnum triggerType) {
        this.triggerType = triggerType;
    }
}
