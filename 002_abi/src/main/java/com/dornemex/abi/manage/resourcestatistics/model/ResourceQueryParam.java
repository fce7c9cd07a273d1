/*
 * Carries the filters, paging and sort settings of a resource statistics query. Every setter
 * returns this, so a query can be built in one chained expression, e.g. new
 * ResourceQueryParam().setPageSize(20).setTargetPage(1). Fields hold whatever was set, with no
 * checks; only spaceIds, typeList and order start with non-null defaults.
 */
package com.dornemex.abi.manage.resourcestatistics.model;

import java.util.ArrayList;
import java.util.List;

public class ResourceQueryParam {

    /**
     * 分页记录数
     */
    private Integer pageSize;

    /**
     * 请求页
     */
    private Integer targetPage;

    /**
     * 目录类型
     */
    private Integer spaceType;

    /**
     * Starts as an empty list so callers can add ids without a null check, though setSpaceIds can
     * still replace it with null.
     */
    private List<String> spaceIds = new ArrayList<String>();

    /**
     * 目录名称
     */
    private String spaceName;
    
    private String resourceName;

    private ResourceColumnEnum type;

    /**
     * Has the same empty-list default as spaceIds and sits alongside the single type field;
     * nothing in this class keeps the two consistent.
     */
    private List<ResourceColumnEnum> typeList = new ArrayList<>();

    /**
     * 排序字段
     */
    private StatisticsField orderField;

    /**
     * 排序方式 ,默认为DESC
     */
    private String order = "DESC";

    public Integer getPageSize() {
        return pageSize;
    }

    public ResourceQueryParam setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public Integer getTargetPage() {
        return targetPage;
    }

    public ResourceQueryParam setTargetPage(Integer targetPage) {
        this.targetPage = targetPage;
        return this;
    }

    public Integer getSpaceType() {
        return spaceType;
    }

    public ResourceQueryParam setSpaceType(Integer spaceType) {
        this.spaceType = spaceType;
        return this;
    }

    /**
     * Returns the held list itself, so a caller that adds or removes ids changes this query.
     */
    public List<String> getSpaceIds() {
        return spaceIds;
    }

    public ResourceQueryParam setSpaceIds(List<String> spaceIds) {
        this.spaceIds = spaceIds;
        return this;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public ResourceQueryParam setSpaceName(String spaceName) {
        this.spaceName = spaceName;
        return this;
    }

    public StatisticsField getOrderField() {
        return orderField;
    }

    public ResourceQueryParam setOrderField(StatisticsField orderField) {
        this.orderField = orderField;
        return this;
    }

    public String getOrder() {
        return order;
    }

    /**
     * Accepts any string with no check against ASC or DESC, and passing null replaces the DESC
     * default.
     */
    public ResourceQueryParam setOrder(String order) {
        this.order = order;
        return this;
    }

    public String getResourceName() {
        return resourceName;
    }

    public ResourceQueryParam setResourceName(String resourceName) {
        this.resourceName = resourceName;
        return this;
    }

    public ResourceColumnEnum getType() {
        return type;
    }

    public ResourceQueryParam setType(ResourceColumnEnum type) {
        this.type = type;
        return this;
    }

    /**
     * Returns the held list itself, so changes made by the caller alter this query.
     */
    public List<ResourceColumnEnum> getTypeList() {
        return typeList;
    }

    public ResourceQueryParam setTypeList(List<ResourceColumnEnum> typeList) {
        this.typeList = typeList;
        return this;
    }
}
