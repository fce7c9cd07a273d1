/*
 * Holds the filter, sort and paging inputs of a publish record search as a plain bean. It applies
 * nothing itself, so the query that reads it decides how each field is matched. Both int fields
 * start at 0, so a fresh query has pageSize 0 and is not paged.
 */
package com.dornemex.abi.newpublish.model;

/**
 * 发布记录查询条件；为 null 的条件不参与过滤，pageSize 大于 0 时分页
 */
public class PublishRecordQuery {

    private String publishId;
    private String sourceId;
    private String sourceType;
    private String spaceId;
    private String targetType;
    private String directoryId;
    /**
     * Free search text, kept as given; trimming or escaping is left to the query that uses it.
     */
    private String searchText;
    private String type;
    /**
     * sortField and sortOrder are plain strings; no value is checked here.
     */
    private String sortField;
    private String sortOrder;
    private int pageSize;
    /**
     * Rows to skip before the page; with pageSize 20, page 3 starts at offset 40, since pages 1
     * and 2 cover rows 0 to 39.
     */
    private int offset;

    public String getPublishId() {
        return publishId;
    }

    public void setPublishId(String publishId) {
        this.publishId = publishId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
