/*
 * Name and alias of an entity node that a RESTful data set offers; getters and setters only.
 */
package com.dornemex.abi.data.model.runtime.api.restful;

/**
 * RESTful数据集返回的可用实体节点
 */
public class RESTfulNode {

    private String name;

    private String alias;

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
}
