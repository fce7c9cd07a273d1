/*
 * A mutable bean for one font record: the id, code and display name, the creator and modifier with
 * their names, and each time held twice, once as a Date and once as formatted text. Nothing ties
 * the two forms together. Setting createTime leaves createFormatTime unchanged, so whoever fills
 * the bean must set both. All fields are null until set, and no setter checks its value.
 */
package com.dornemex.abi.fontlibrary.model;

import java.util.Date;

/**
 * 字体（T_ABI_FONTLIB 的一行）
 */
public class FontPo {

    private String id;
    private String code;
    private String displayName;
    private String creatorId;
    private String creatorName;
    /**
     * Date objects are stored and returned as given, not copied, so changing one after it is set
     * also changes the bean.
     */
    private Date createTime;
    /**
     * The text form of createTime, filled separately and null until set.
     */
    private String createFormatTime;
    private String modifierId;
    private String modifierName;
    private Date modifyTime;
    /**
     * The modify time is paired the same way: this text is kept apart from modifyTime and is not
     * derived from it.
     */
    private String modifyFormatTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateFormatTime() {
        return createFormatTime;
    }

    public void setCreateFormatTime(String createFormatTime) {
        this.createFormatTime = createFormatTime;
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

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getModifyFormatTime() {
        return modifyFormatTime;
    }

    public void setModifyFormatTime(String modifyFormatTime) {
        this.modifyFormatTime = modifyFormatTime;
    }
}
