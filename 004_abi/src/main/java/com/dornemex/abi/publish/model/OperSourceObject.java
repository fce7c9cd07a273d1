/*
 * Describes one authorization target for operation permissions: a viewer id, a name, an int type,
 * and a map of the values that lack the operation.
 */
package com.dornemex.abi.publish.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 操作权限的授权对象，noOperValueMap 为无此操作权限的值
 */
public class OperSourceObject {

    private String viewerId;
    private String name;
    private int type;
    /**
     * Starts as an empty HashMap, so a new object never returns null from the getter. The getter
     * hands out the live map, so a caller's put changes this object, and the setter replaces the
     * map outright.
     */
    private Map<Integer, Integer> noOperValueMap = new HashMap<Integer, Integer>();

    public String getViewerId() {
        return viewerId;
    }

    public void setViewerId(String viewerId) {
        this.viewerId = viewerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<Integer, Integer> getNoOperValueMap() {
        return noOperValueMap;
    }

    public void setNoOperValueMap(Map<Integer, Integer> noOperValueMap) {
        this.noOperValueMap = noOperValueMap;
    }
}
