/*
 * One cell of the table model: a display value, a transient raw value, a data type string, the id
 * of the dimension or measure field it belongs to, and an optional attribute map. The constructors
 * cover each combination of raw value and attributes, and any field a constructor does not take
 * stays null.
 */
package com.dornemex.abi.core.model.exhibition.square.table;

import com.dornemex.abi.core.model.exhibition.common.AbstractComparableObject;

import java.util.Map;

/**
 * Square 数据展现表格抽象普通单元格。
 * 
 */
@SuppressWarnings("serial")
public class Cell extends AbstractComparableObject {

    /**
     * 单元格内容或单元格显示值
     */
    private Object value;
    /**
     * 原始值（比如数组形式，而显示值是数组的所有值拼起来）
     */
    private transient Object rawValue;
    /**
     * 单元格数据类型(如 measure.number)
     */
    private String dataType;
    /**
     * 代表单元格对应的的维度或指标字段id
     */
    private String fieldId;

    /**
     * 特征属性项的Map
     */
    private Map<String, String> attrs;

    /**
     * Leaves every field null so the cell can be filled through setters.
     */
    public Cell() {
    }

    public Cell(Object value, String dataType, String fieldId) {
        this.value = value;
        this.dataType = dataType;
        this.fieldId = fieldId;
    }

    /**
     * rawValue is transient, so unlike the other arguments it is skipped by default serialization.
     */
    public Cell(Object value, Object rawValue, String dataType, String fieldId) {
        this.value = value;
        this.rawValue = rawValue;
        this.dataType = dataType;
        this.fieldId = fieldId;
    }

    public Cell(Object value, String dataType, String fieldId, Map<String, String> attrs) {
        this.value = value;
        this.dataType = dataType;
        this.fieldId = fieldId;
        this.attrs = attrs;
    }

    /**
     * The attribute map is stored as passed, so later changes to the caller's map show through
     * getAttrs.
     */
    public Cell(Object value, Object rawValue, String dataType, String fieldId, Map<String, String> attrs) {
        this.value = value;
        this.rawValue = rawValue;
        this.dataType = dataType;
        this.fieldId = fieldId;
        this.attrs = attrs;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getRawValue() {
        return rawValue;
    }

    public void setRawValue(Object rawValue) {
        this.rawValue = rawValue;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public Map<String, String> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    /**
     * Two cells are equal when value, data type, field id and attributes all match under
     * isEqualEachOther; rawValue is left out, so cells showing the same value built from different
     * raw values count as equal.
     */
    @Override
    public boolean isEqualTo(Object obj) {
        if (!(obj instanceof Cell)) {
            return false;
        }
        Cell that = (Cell) obj;
        return isEqualEachOther(this.value, that.value)
                && isEqualEachOther(this.dataType, that.dataType)
                && isEqualEachOther(this.fieldId, that.fieldId)
                && isEqualEachOther(this.attrs, that.attrs);
    }
}
