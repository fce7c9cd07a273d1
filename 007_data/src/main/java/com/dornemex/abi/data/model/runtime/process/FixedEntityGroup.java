/*
 * Mutable holder for one group's entities and the design-time meta they share.
 */
package com.dornemex.abi.data.model.runtime.process;

import com.dornemex.abi.data.model.designtime.Entity;
import com.dornemex.abi.data.model.vo.DesigntimeDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务并集中处于同一位置的实体（每个并集至多一个，按并集顺序），
 * 它们取自同一个源头实体，第一个为根实体，共用根实体的设计时元数据
 */
public class FixedEntityGroup {

    private List<Entity> entities = new ArrayList<>();

    /**
     * FixBizUnionEntityProcess treats a null value, together with an error on the root entity, as
     * a failed lookup shared by the whole group.
     */
    private DesigntimeDataObject liveEntityMeta;

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }

    public Entity getRootEntity() {
        // The root is simply the first element, so the list order set by the caller decides it; an
        // empty list gives null.
        return entities.isEmpty() ? null : entities.get(0);
    }

    public DesigntimeDataObject getLiveEntityMeta() {
        return liveEntityMeta;
    }

    public void setLiveEntityMeta(DesigntimeDataObject liveEntityMeta) {
        this.liveEntityMeta = liveEntityMeta;
    }
}
