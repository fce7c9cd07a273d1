/*
 * A plain mutable row bean for one macro reference, with no logic. The ids and path are strings,
 * and refTime is an int that reads 0 until set; nothing validates any of them.
 */
package com.dornemex.abi.macro.model.po;

/**
 * 宏指令引用关系（T_ABI_MACRO_REF 的一行）
 */
public class MacroReference {

    /**
     * fromId and toId name the two ends of the reference, and nothing here checks that either one
     * is set.
     */
    private String fromId;
    private String toId;
    private String toPath;
    private int refTime;
    private String creatorId;

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getToPath() {
        return toPath;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public int getRefTime() {
        return refTime;
    }

    public void setRefTime(int refTime) {
        this.refTime = refTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }
}
