/*
 * Data source described by a complete JDBC URL, an optional schema and a map of driver properties,
 * held as plain fields with no checks. The setter stores the map reference as given, so later
 * changes to the caller's map show up here.
 */
package com.dornemex.abi.data.model.designtime.source;

import java.util.Map;

/**
 * openLooKeng 数据源：由完整 JDBC URL、可选 schema 与驱动属性（含用户、密码）描述
 */
public class OpenLookengDBSource extends DBSource {

    private String url;

    private String schema;

    private Map<String, String> properties;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
