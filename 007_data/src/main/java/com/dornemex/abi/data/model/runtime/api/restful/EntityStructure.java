/*
 * Mutable holder for a list of RESTful entities. The list is stored and returned as given, without
 * copying.
 */
package com.dornemex.abi.data.model.runtime.api.restful;

import java.util.List;

public class EntityStructure {
    private List<RESTfulEntity> entities;


    public List<RESTfulEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<RESTfulEntity> entities) {
        this.entities = entities;
    }
}
