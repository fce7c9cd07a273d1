/*
 * Carries one stored macro row as a mutable bean and converts it into the Macro model: toMacro
 * asks MacroModelFactory for an instance matching the row's type, copies the identity, naming,
 * flag and user fields onto it, turns each non-null Date into epoch milliseconds plus a string
 * from IntegratedHelper.formatDateTime, and hands over the Reference.
 */
package com.dornemex.abi.macro.model.po;

import com.dornemex.abi.macro.domain.MacroModelFactory;
import com.dornemex.abi.macro.model.MacroType;
import com.dornemex.abi.macro.model.vo.Macro;
import com.dornemex.abi.macro.model.vo.Reference;
import com.dornemex.abi.util.IntegratedHelper;
import java.util.Date;

/**
 * 宏指令（T_ABI_MACRO 的一行）
 */
public class MacroPO {

    private String fid;
    private String uid;
    private String name;
    private String desc;
    /**
     * Decides which Macro implementation toMacro gets from the factory, and is also copied onto
     * that model.
     */
    private MacroType type;
    private boolean multiValued;
    private String creatorId;
    private Date createTime;
    private String modifierId;
    private Date modifyTime;
    /**
     * Stays null unless a loader sets it; the macro tests read its summed count through the model,
     * for example two reference rows of 2 and 3 giving 5.
     */
    private Reference reference;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public MacroType getType() {
        return type;
    }

    public void setType(MacroType type) {
        this.type = type;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public void setMultiValued(boolean multiValued) {
        this.multiValued = multiValued;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getModifierId() {
        return modifierId;
    }

    public void setModifierId(String modifierId) {
        this.modifierId = modifierId;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    /**
     * 按类型建出宏指令模型，只带基本信息、时间和引用次数
     */
    public Macro toMacro() {
        Macro macro = MacroModelFactory.getMacro(type);
        macro.setFid(fid);
        macro.setUid(uid);
        macro.setName(name);
        macro.setDesc(desc);
        macro.setType(type);
        macro.setMultiValued(multiValued);
        macro.setCreatorId(creatorId);
        macro.setModifierId(modifierId);
        // A null create or modify time is skipped rather than dereferenced, so that pair of
        // millisecond and formatted fields stays as the model starts it; a row with only
        // createTime set gets a create time but no modify time.
        if (createTime != null) {
            macro.setCreateTime(createTime.getTime());
            macro.setCreateFormatTime(IntegratedHelper.formatDateTime(createTime));
        }
        if (modifyTime != null) {
            macro.setModifyTime(modifyTime.getTime());
            macro.setModifyFormatTime(IntegratedHelper.formatDateTime(modifyTime));
        }
        macro.setReference(reference);
        return macro;
    }
}
