/*
 * Holds a chart's sort field, sort direction and top-N count, each kept as a nullable wrapper.
 */
package com.dornemex.abi.core.external.model;

public class Attribute {
private String sortByField;
private Boolean sortAscend;
private Integer topN;

/**
 * 简单排序字段，值为已选择的维度/度量全名
 *
 * @return 排序字段
 */
public String getSortByField() {
    return sortByField;
}

public void setSortByField(String sortByField) {
    this.sortByField = sortByField;
}

/**
 * 是否升序。注意null视为false
 *
 * @return 是否升序
 */
public boolean getSortAscend() {
    // Unset and false both read as false, so the primitive return cannot fail on null unboxing.
    return sortAscend != null && sortAscend;
}

public void setSortAscend(Boolean sortAscend) {
    this.sortAscend = sortAscend;
}

/**
 * 排名前n条的记录
 *
 * @return 条数n
 */
public Integer getTopN() {
    return topN;
}

public void setTopN(Integer topN) {
    this.topN = topN;
}
}
