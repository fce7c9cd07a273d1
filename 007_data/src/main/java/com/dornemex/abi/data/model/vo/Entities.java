/*
 * Wraps a list of abstract entities and can index it by entity name.
 */
package com.dornemex.abi.data.model.vo;

import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Entities {
    private List<AbstractEntity> entities = new ArrayList<>();

    public List<AbstractEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<AbstractEntity> entities) {
        this.entities = entities;
    }

    /**
     * Computed again on each call from the current list with MapUtils.collectionToMap, using each
     * entity's name as the key, rather than stored.
     */
    public Map<String, AbstractEntity> getEntityMap() {
        return MapUtils.collectionToMap(entities, new MapUtils.IMapKeySelector<AbstractEntity>() {
            @Override
            public String getKey(AbstractEntity abstractEntity) {
                return abstractEntity.getName();
            }
        });
    }
}
