/*
 * Abstract base holding the fields every macro has: identity, name and description, its MacroType,
 * whether it takes several values, creator and modifier with their times, and a Reference.
 * Subclasses add their own fields and supply the export conversion.
 */
package com.dornemex.abi.macro.model.vo;

import com.dornemex.abi.imexport.model.resource.ExportMacro;
import com.dornemex.abi.macro.model.MacroType;

/**
 * 宏定义的公共部分，具体类型见 SQLMacro、EntityMacro
 */
public abstract class Macro {

    /**
     * fid and uid are independent strings, and neither is derived from the other here.
     */
    private String fid;
    private String uid;
    private String name;
    private String desc;
    /**
     * Stored as given; nothing here ties it to the concrete subclass.
     */
    private MacroType type;
    /**
     * A primitive, so a new macro is single-valued until this is set to true.
     */
    private boolean multiValued;
    private String creatorId;
    private String creatorName;
    /**
     * Times are longs that read 0 until set. The formatted strings beside them are set separately,
     * so nothing keeps the two forms in step.
     */
    private long createTime;
    private String createFormatTime;
    /**
     * The modifier fields mirror the creator fields and, like them, change only through their
     * setters.
     */
    private String modifierId;
    private String modifierName;
    private long modifyTime;
    private String modifyFormatTime;
    /**
     * Resolves to the Reference type of this same package, since no import names another; it is
     * null until set.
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

    /**
     * Follows the bean naming for booleans, so tools see a property named multiValued.
     */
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

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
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

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getModifyFormatTime() {
        return modifyFormatTime;
    }

    public void setModifyFormatTime(String modifyFormatTime) {
        this.modifyFormatTime = modifyFormatTime;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    /**
     * 各类宏转为导出模型时的自身部分
     */
    protected abstract ExportMacro convertToExportMacro();
}
