/*
 * Holds a card group's id, name, preset flag and space. toPO copies these four values one to one
 * into a CardGroupPO, with the id going to the PO's fId.
 */
package com.dornemex.abi.publish.target.card.model;

/**
 * 卡片分组
 */
public class CardGroupVO {

    private String id;
    private String name;
    private boolean preset;
    private String spaceId;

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

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    /**
     * Builds a new CardGroupPO on every call, and null fields are passed on as null.
     */
    public CardGroupPO toPO() {
        CardGroupPO po = new CardGroupPO();
        po.setfId(this.id);
        po.setName(this.name);
        po.setPreset(this.preset);
        po.setSpaceId(this.spaceId);
        return po;
    }
}
