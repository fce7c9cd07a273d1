/*
 * Bean for an API table's name, alias and list of fields.
 */
package com.dornemex.abi.data.model.runtime.api;

import java.util.ArrayList;
import java.util.List;

/**
 * 开放接口（程序数据集）表结构
 */
public class APITable {

    private String name;

    private String alias;

    /**
     * The list starts empty, so getAPIFields is non-null until setAPIFields is given null. The
     * getter returns the live list, so callers can add fields to it directly.
     */
    private List<APIField> apiFields = new ArrayList<APIField>();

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

    public List<APIField> getAPIFields() {
        return apiFields;
    }

    public void setAPIFields(List<APIField> apiFields) {
        this.apiFields = apiFields;
    }
}
