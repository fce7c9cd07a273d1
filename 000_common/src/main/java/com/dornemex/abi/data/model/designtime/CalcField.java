/*
 * Plain data holder for a calculated field on a table. It keeps ids linking the field to its table
 * and an optional sub-table, the field's name, data type, formula text, business description and
 * number format, and the times it was created and last modified. There is no behaviour beyond
 * getters and setters and no validation; nothing here checks that the formula fits the type or
 * that the table exists.
 */
package com.dornemex.abi.data.model.designtime;

import java.util.Date;

/**
 * 表级计算字段：所属表（及子表）上按公式计算的字段。
 */
public class CalcField {

    private String id;

    /**
     * The owning table is referenced by id, while the sub-table below is referenced by name.
     */
    private String tableId;

    private String subTableName;

    private String name;

    private DesigningDataType type;

    private String formula;

    private String bizDesc;

    private String numFormat;

    /**
     * Date is mutable and the getters return the stored instance, so changing a returned Date
     * changes this field too.
     */
    private Date createTime;

    private Date modifiedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getSubTableName() {
        return subTableName;
    }

    public void setSubTableName(String subTableName) {
        this.subTableName = subTableName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DesigningDataType getType() {
        return type;
    }

    public void setType(DesigningDataType type) {
        this.type = type;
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

    public String getNumFormat() {
        return numFormat;
    }

    public void setNumFormat(String numFormat) {
        this.numFormat = numFormat;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
    }
}
