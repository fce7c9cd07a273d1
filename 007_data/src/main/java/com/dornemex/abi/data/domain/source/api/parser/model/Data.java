/*
 * Plain bean for one page of rows; each Object[] holds one row's values, and the list stays null
 * until setData is called.
 */
package com.dornemex.abi.data.domain.source.api.parser.model;

import java.util.List;

/**
 * RESTful数据集返回的一页数据，每行为一个值数组
 */
public class Data {

    private List<Object[]> data;

    public List<Object[]> getData() {
        return data;
    }

    public void setData(List<Object[]> data) {
        this.data = data;
    }
}
