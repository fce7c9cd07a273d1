/*
 * A plain bean pairing a property name with its alias, with no XML mapping of its own and no
 * validation of either value.
 */
package com.dornemex.abi.macro.model.vo;

/**
 * 实体属性名及别名
 */
public class EntityProperty {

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
