/*
 * Request parameters for recalling filter values: a query keyword, an optional space ID, a subject
 * ID, a table name, a field name and a result count. When a table name containing a dot arrives
 * without a subject ID, the subject ID is taken from TableNameResolver.parse, both in the
 * four-argument constructor and in setTableName, while the table name itself is stored unchanged.
 * Setter order matters: setTableName fills subjectId only while it is still null, so setSubjectId
 * called afterwards overwrites the parsed value, and called before it keeps the explicit one.
 */
package com.dornemex.abi.ai.recall.param;

import com.dornemex.abi.ai.recall.domain.support.TableNameResolver;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * RecallFilterValues接口参数实体
 */
@ApiModel
public class RecallFilterValuesParam implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    // 召回关键字
    @ApiParam(value = "召回关键字", required = true)
    private String query;
    
    // 空间ID
    @ApiParam("空间ID")
    private String spaceId;
    
    // 主题ID
    @ApiParam(value = "主题ID", required = true)
    private String subjectId;
    
    // 表名称
    @ApiParam(value = "表名", required = true)
    private String tableName;
    
    // 字段名称
    @ApiParam(value = "字段名", required = true)
    private String field;
    
    // 召回数量
    @ApiParam("召回数量")
    private Integer topK;
    
    // Constructors
    public RecallFilterValuesParam() {
    }
    
    // 不带主题ID的构造函数
    public RecallFilterValuesParam(String query, String tableName, String field, Integer topK) {
        this.query = query;
        this.field = field;
        this.topK = topK;
        // 如果是全标识，从表名中提取主题ID
        if (tableName != null && tableName.contains(".")) {
            // Only dotted names are parsed, and the full dotted string is still stored as
            // tableName, so callers read back exactly what they passed.
            TableNameResolver.ParsedTableName parsed = TableNameResolver.parse(tableName);
            this.subjectId = parsed.getSubjectId();
            this.tableName = tableName; // 保持原始值
        } else {
            // Without a dot no subject ID can be derived here, so subjectId stays null unless set
            // later.
            this.tableName = tableName;
        }
    }
    
    // 带主题ID的构造函数
    public RecallFilterValuesParam(String query, String subjectId, String tableName, String field, Integer topK) {
        // The given subjectId is kept even when tableName is dotted, because this constructor
        // never parses the name.
        this.query = query;
        this.subjectId = subjectId;
        this.tableName = tableName;
        this.field = field;
        this.topK = topK;
    }
    
    // Getters and Setters
    public String getQuery() {
        return query;
    }
    
    public void setQuery(String query) {
        this.query = query;
    }
    
    public String getSpaceId() {
        return spaceId;
    }
    
    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }
    
    public String getSubjectId() {
        return subjectId;
    }
    
    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
        // 如果没有主题ID，尝试从表名中提取
        if (this.subjectId == null && tableName != null && tableName.contains(".")) {
            // Runs only while subjectId is null, so an ID that is already present is never
            // replaced by the parsed one.
            TableNameResolver.ParsedTableName parsed = TableNameResolver.parse(tableName);
            this.subjectId = parsed.getSubjectId();
        }
    }
    
    public String getField() {
        return field;
    }
    
    public void setField(String field) {
        this.field = field;
    }
    
    public Integer getTopK() {
        return topK;
    }
    
    /**
     * Boxed Integer, so null means no count was supplied.
     */
    public void setTopK(Integer topK) {
        this.topK = topK;
    }
}
