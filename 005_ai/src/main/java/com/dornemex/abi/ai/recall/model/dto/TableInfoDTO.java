/*
 * Serializable, API-annotated bean describing one table within a space: its name, the space ID, a
 * list of FieldInfoDTO entries for its columns, and a free-form profile map. Accessors store and
 * return the references as given, with no copying or validation.
 */
package com.dornemex.abi.ai.recall.model.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表信息DTO
 */
@ApiModel
public class TableInfoDTO implements Serializable {
    
    /**
     * Fixed serialization version; keep it stable so already serialized instances stay readable.
     */
    private static final long serialVersionUID = 1L;
    
    // 表名称
    @ApiParam("表名称")
    private String tableName;
    
    // 空间ID
    @ApiParam("空间ID")
    private String spaceId;
    
    // 字段信息列表
    @ApiParam("字段信息列表")
    private List<FieldInfoDTO> fields;
    
    // 数据概况
    @ApiParam("数据概况")
    private Map<String, Object> dataProfile;
    
    // Getters and Setters
    public String getTableName() {
        return tableName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    public String getSpaceId() {
        return spaceId;
    }
    
    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }
    
    public List<FieldInfoDTO> getFields() {
        return fields;
    }
    
    /**
     * Each element is a FieldInfoDTO; the list itself is kept by reference, and null is allowed.
     */
    public void setFields(List<FieldInfoDTO> fields) {
        this.fields = fields;
    }
    
    public Map<String, Object> getDataProfile() {
        return dataProfile;
    }
    
    public void setDataProfile(Map<String, Object> dataProfile) {
        this.dataProfile = dataProfile;
    }
}
