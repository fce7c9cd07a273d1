/*
 * Describes one scheduled push configuration. It holds the configuration's identity, naming rule,
 * description and tag, and the source it pushes with that source's group name. It also holds a
 * Schedule with an on/off flag, a thumbnail path, layout and target type, and the owning user.
 * Further fields cover a placement rectangle and scroll offset, permission and warning-rule state,
 * file size, space id, and creation and modification details for both the configuration and its
 * schema. All access goes through accessors with no logic. The creation time exists both as a raw
 * Long and as a preformatted string, while update times exist only as strings.
 */
package com.dornemex.abi.publish.lapp.model;

import com.dornemex.abi.schedule.model.Schedule;

public class LappSchedulePushConfigModel
{
    private String id;
    private String name;
    /**
     * Stored alongside name, and nothing here derives name from nameRule or checks the two against
     * each other.
     */
    private String nameRule;
    private String descText;
    private String tagId;
    private String sourceType;
    /**
     * The Schedule is kept by reference. openSchedule is a separate flag, so a schedule can be
     * stored while openSchedule is still false.
     */
    private Schedule schedule;
    private boolean openSchedule;
    private String thumbnailPath;
    /**
     * An int code that is 0 when never set, and this class gives its values no meaning.
     */
    private int schemaType;
    private String sourceName;//分析名称或看板名称
    private String sourceGroupName;//分析所属文件夹名称或看板所属文件夹名称
    private String layoutType;
    /**
     * Like schemaType, an int code that defaults to 0 and is not interpreted here.
     */
    private int pushTargetType;
    /**
     * userId and userName are stored separately, and nothing keeps them consistent with each
     * other.
     */
    private String userId;
    private String userName;
    /**
     * apeWidth, apeHeight, apeLeft, apeTop, scoLeft and scoTop are six independent ints, each 0
     * until set. Nothing here relates them to one another or limits their range.
     */
    private int apeWidth;
    private int apeHeight;
    private int scoLeft;
    private int scoTop;
    private int apeLeft;
    private int apeTop;
    /**
     * Defaults to true, unlike openSchedule and warningRuleStatus, which default to false. A model
     * built without an explicit permission call therefore reports that permission is held.
     */
    private boolean isHasPermission = true; //是否有权限
    /**
     * Held as a string, so any unit or formatting is whatever the caller set.
     */
    private String fileSize;
    private String warningRuleName;
    /**
     * Defaults to false and is read through getWarningRuleStatus rather than an is-prefixed
     * getter.
     */
    private boolean warningRuleStatus;
    /**
     * A boxed Long, so it can be null, unlike the int fields. createFormatTime is not derived from
     * it here and must be set on its own.
     */
    private Long createTime;
    private String createFormatTime;
    private String spaceId;
    /**
     * The configuration's and the schema's update times exist only as formatted strings, with no
     * raw counterpart like createTime.
     */
    private String updateFormatTime;
    /**
     * The modifier pair and the schemaModifier pair are set independently, so one can be filled
     * while the other stays null.
     */
    private String modifierId;
    private String modifierName;
    private String schemaModifierId;
    private String schemaModifierName;
    private String schemaUpdateFormatTime;

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getCreateFormatTime() {
        return createFormatTime;
    }

    public void setCreateFormatTime(String createFormatTime) {
        this.createFormatTime = createFormatTime;
    }

    public String getFileSize()
    {
        return fileSize;
    }

    public void setFileSize(String fileSize)
    {
        this.fileSize = fileSize;
    }

    public String getSourceGroupName()
    {
        return sourceGroupName;
    }

    public void setSourceGroupName(String sourceGroupName)
    {
        this.sourceGroupName = sourceGroupName;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNameRule()
    {
        return nameRule;
    }

    public void setNameRule(String nameRule)
    {
        this.nameRule = nameRule;
    }

    public String getDescText()
    {
        return descText;
    }

    public void setDescText(String descText)
    {
        this.descText = descText;
    }

    public String getTagId()
    {
        return tagId;
    }

    public void setTagId(String tagId)
    {
        this.tagId = tagId;
    }

    public String getSourceType()
    {
        return sourceType;
    }

    public void setSourceType(String sourceType)
    {
        this.sourceType = sourceType;
    }

    public Schedule getSchedule()
    {
        return schedule;
    }

    public void setSchedule(Schedule schedule)
    {
        this.schedule = schedule;
    }

    public boolean isOpenSchedule()
    {
        return openSchedule;
    }

    public void setOpenSchedule(boolean openSchedule)
    {
        this.openSchedule = openSchedule;
    }

    public String getThumbnailPath()
    {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath)
    {
        this.thumbnailPath = thumbnailPath;
    }

    public int getSchemaType()
    {
        return schemaType;
    }

    public void setSchemaType(int schemaType)
    {
        this.schemaType = schemaType;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public String getLayoutType()
    {
        return layoutType;
    }

    public void setLayoutType(String layoutType)
    {
        this.layoutType = layoutType;
    }

    public int getPushTargetType()
    {
        return pushTargetType;
    }

    public void setPushTargetType(int pushTargetType)
    {
        this.pushTargetType = pushTargetType;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public int getApeWidth()
    {
        return apeWidth;
    }

    public void setApeWidth(int apeWidth)
    {
        this.apeWidth = apeWidth;
    }

    public int getApeHeight()
    {
        return apeHeight;
    }

    public void setApeHeight(int apeHeight)
    {
        this.apeHeight = apeHeight;
    }

    public int getScoLeft()
    {
        return scoLeft;
    }

    public void setScoLeft(int scoLeft)
    {
        this.scoLeft = scoLeft;
    }

    public int getScoTop()
    {
        return scoTop;
    }

    public void setScoTop(int scoTop)
    {
        this.scoTop = scoTop;
    }

    public int getApeLeft()
    {
        return apeLeft;
    }

    public void setApeLeft(int apeLeft)
    {
        this.apeLeft = apeLeft;
    }

    public int getApeTop()
    {
        return apeTop;
    }

    public void setApeTop(int apeTop)
    {
        this.apeTop = apeTop;
    }

    public boolean isHasPermission()
    {
        return isHasPermission;
    }

    /**
     * The pair isHasPermission and setHasPermission maps to a bean property named hasPermission.
     */
    public void setHasPermission(boolean isHasPermission)
    {
        this.isHasPermission = isHasPermission;
    }

    public String getWarningRuleName()
    {
        return warningRuleName;
    }

    public void setWarningRuleName(String warningRuleName)
    {
        this.warningRuleName = warningRuleName;
    }

    public boolean getWarningRuleStatus()
    {
        return warningRuleStatus;
    }

    public void setWarningRuleStatus(boolean warningRuleStatus)
    {
        this.warningRuleStatus = warningRuleStatus;
    }

    public String getSpaceId() { return spaceId; }

    public void setSpaceId(String spaceId) { this.spaceId = spaceId; }

    public String getUpdateFormatTime() {
        return updateFormatTime;
    }

    public void setUpdateFormatTime(String updateFormatTime) {
        this.updateFormatTime = updateFormatTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public String getModifierName() {
        return modifierName;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public String getSchemaModifierId() {
        return schemaModifierId;
    }

    public void setSchemaModifierId(String schemaModifierId) {
        this.schemaModifierId = schemaModifierId;
    }

    public String getSchemaModifierName() {
        return schemaModifierName;
    }

    public void setSchemaModifierName(String schemaModifierName) {
        this.schemaModifierName = schemaModifierName;
    }

    public String getSchemaUpdateFormatTime() {
        return schemaUpdateFormatTime;
    }

    public void setSchemaUpdateFormatTime(String schemaUpdateFormatTime) {
        this.schemaUpdateFormatTime = schemaUpdateFormatTime;
    }
}
