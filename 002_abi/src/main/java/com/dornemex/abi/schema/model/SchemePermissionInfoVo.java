/*
 * Holds one permission in display form: the viewer id, its type code and the viewer name.
 */
package com.dornemex.abi.schema.model;

/**
 * One share permission of a scheme as shown: the viewer id (user or role), its type
 * (SchemePermissionTypeEnum value) and the viewer name.
 */
public class SchemePermissionInfoVo {
    private String value;
    /**
     * An int code instead of the enum, so it reads 0 until set and has to be converted to compare
     * it with SchemePermissionTypeEnum.
     */
    private int type;
    private String text;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
