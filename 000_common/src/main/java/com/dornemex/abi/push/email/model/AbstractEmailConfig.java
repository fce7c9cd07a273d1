/*
 * Holds the shared state of an email push configuration: which sender mailbox sends the mail, who
 * receives it, the body, the attachment names, the naming rule and the schedule. Subclasses and
 * callers read and write most fields through the plain accessors. createFormatTime and updateTime
 * are protected and this class has no setter for them, so only subclasses assign them. updateTime
 * also has no getter here, so it is reachable only from a subclass.
 */
package com.dornemex.abi.push.email.model;

import com.dornemex.abi.schedule.model.Schedule;
import java.util.Date;

/**
 * 邮件推送配置的公共部分：发件箱、收件人、内容、附件、命名规则与推送计划
 */
public abstract class AbstractEmailConfig {

    private String id;
    private String tagId;
    private String spaceId;
    private String senderId;
    /**
     * All receivers are held in one String; this class neither splits nor checks it.
     */
    private String receivers;
    private String content;
    private EmailNameRule nameRule;
    private Schedule schedule;
    /**
     * Stored apart from schedule; nothing in this class ties the flag to whether a schedule is
     * present.
     */
    private boolean scheduleSwitch;
    /**
     * The stored file name and the name shown for the attachment are kept as two separate values.
     */
    private String attachmentFileName;
    private String attachmentDisplayName;
    /**
     * Kept as already formatted text, while updateTime stays a Date.
     */
    protected String createFormatTime;
    protected Date updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceivers() {
        return receivers;
    }

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public EmailNameRule getNameRule() {
        return nameRule;
    }

    public void setNameRule(EmailNameRule nameRule) {
        this.nameRule = nameRule;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public boolean getScheduleSwitch() {
        return scheduleSwitch;
    }

    public void setScheduleSwitch(boolean scheduleSwitch) {
        this.scheduleSwitch = scheduleSwitch;
    }

    public String getAttachmentFileName() {
        return attachmentFileName;
    }

    public void setAttachmentFileName(String attachmentFileName) {
        this.attachmentFileName = attachmentFileName;
    }

    public String getAttachmentDisplayName() {
        return attachmentDisplayName;
    }

    public void setAttachmentDisplayName(String attachmentDisplayName) {
        this.attachmentDisplayName = attachmentDisplayName;
    }

    /**
     * Read-only from outside; the value can only come from a subclass.
     */
    public String getCreateFormatTime() {
        return createFormatTime;
    }
}
