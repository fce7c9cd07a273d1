/*
 * Serializable, API-annotated bean describing one column of a table: its identifying and display
 * names, aliases, data type, sample values, role, formula, business text, source kind, related
 * field IDs and profiling statistics. It holds no logic. Every accessor stores or returns the
 * field reference directly, so lists and maps set here are shared with the caller rather than
 * copied, and any field never set stays null.
 */
package com.dornemex.abi.ai.recall.model.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 字段信息DTO
 */
@ApiModel
public class FieldInfoDTO implements Serializable {
    
    /**
     * Fixed version ID for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    // 字段名称
    @ApiParam("字段名称")
    private String fieldName;
    
    // 显示名称
    @ApiParam("显示名称")
    private String name;
    
    // 别名列表
    @ApiParam("别名列表")
    private List<String> alias;
    
    // 字段类型
    @ApiParam("字段类型")
    private String type;
    
    // 示例值
    @ApiParam("示例值")
    private List<String> sampleValue;
    
    // 字段描述
    @ApiParam("字段描述")
    private String description;
    
    // 字段角色
    @ApiParam("字段角色")
    private String fieldRole;
    
    // 计算公式（若有）
    @ApiParam("计算公式")
    private String formula;
    
    // 业务描述
    @ApiParam("业务描述")
    private String bizDesc;
    
    // 字段来源类型：raw原始字段/virtual虚拟字段（用户创建）
    @ApiParam("字段来源类型：raw 表原始字段，virtual 用户创建的虚拟字段")
    private String fieldType;
    
    // 关联字段ID列表
    @ApiParam("关联字段ID列表")
    private List<String> relatedFieldIds;
    
    // 去重计数
    @ApiParam("去重计数")
    private Long distinctCount;
    
    // 数据概况
    @ApiParam("数据概况")
    private Map<String, Object> dataProfile;
    
    // Getters and Setters
    public String getFieldName() {
        return fieldName;
    }
    
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    
    public List<String> getAlias() {
        return alias;
    }
    
    /**
     * The list reference is kept as given, so later changes the caller makes to it show through
     * this object; null is accepted.
     */
    public void setAlias(List<String> alias) {
        this.alias = alias;
    }
    
    public String getType() {
        return type;
    }
    
    /**
     * Holds the data type, which is separate from fieldType, the raw or virtual source kind.
     */
    public void setType(String type) {
        this.type = type;
    }
    
    public List<String> getSampleValue() {
        return sampleValue;
    }
    
    public void setSampleValue(List<String> sampleValue) {
        this.sampleValue = sampleValue;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getFieldRole() {
        return fieldRole;
    }
    
    public void setFieldRole(String fieldRole) {
        this.fieldRole = fieldRole;
    }
    
    public String getFormula() {
        return formula;
    }
    
    public void setFormula(String formula) {
        this.formula = formula;
    }
    
    public String getBizDesc() {
        return bizDesc;
    }
    
    public void setBizDesc(String bizDesc) {
        this.bizDesc = bizDesc;
    }
    
    public String getFieldType() {
        return fieldType;
    }
    
    /**
     * Per the annotation the expected values are raw for an original table column and virtual for
     * a user-created field; the setter itself does not check the value.
     */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
    
    public List<String> getRelatedFieldIds() {
        return relatedFieldIds;
    }
    
    /**
     * IDs of other fields linked to this one; the list is stored by reference, not copied.
     */
    public void setRelatedFieldIds(List<String> relatedFieldIds) {
        this.relatedFieldIds = relatedFieldIds;
    }
    
    public Long getDistinctCount() {
        return distinctCount;
    }
    
    /**
     * Boxed Long so that null can mean the count is unknown, as opposed to zero distinct values.
     */
    public void setDistinctCount(Long distinctCount) {
        this.distinctCount = distinctCount;
    }
    
    public Map<String, Object> getDataProfile() {
        return dataProfile;
    }
    
    /**
     * Map values are typed Object, so readers must cast each entry to whatever type its producer
     * stored.
     */
    public void setDataProfile(Map<String, Object> dataProfile) {
        this.dataProfile = dataProfile;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * Display name, kept apart from fieldName, which holds the field's own name.
     */
    public void setName(String name) {
        this.name = name;
    }
}
