/*
 * Bean for an entity returned by a RESTful data set: name, alias and its properties.
 */
package com.dornemex.abi.data.model.runtime.api.restful;

import java.util.List;

/**
 * RESTful数据集返回的实体结构
 */
public class RESTfulEntity {

    private String name;

    private String alias;

    /**
     * Unlike APITable, this list starts null until setProperties is called, and the getter hands
     * back the stored list itself.
     */
    private List<RESTfulProperty> properties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public List<RESTfulProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<RESTfulProperty> properties) {
        this.properties = properties;
    }
}
