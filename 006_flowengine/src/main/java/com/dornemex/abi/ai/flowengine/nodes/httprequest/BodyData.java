/*
 * Plain bean for one body item. Every field starts non-null (empty key, empty value, type "text"),
 * so an item whose config omits fields still reads as an empty text field.
 */
package com.dornemex.abi.ai.flowengine.nodes.httprequest;

/**
 * One item of a request body; type is "text" for form fields.
 */
public class BodyData {
    private String key = "";
    private String type = "text";
    private String value = "";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
