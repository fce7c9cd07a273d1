/*
 * Carries catalog-side semantics for a table: a table-level semantic description plus a map from
 * field id to that field's CatalogFieldSemanticConfig. A field's synonyms, description and members
 * are looked up by its id.
 */
package com.dornemex.abi.ai.recall.data.provider.dc.model;

import java.io.Serializable;
import java.util.Map;

/**
 * DC 目录侧语义配置：含表级语义描述与字段级语义。
 */
public class CatalogSemanticConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String semanticDescription;

    /**
     * 字段 id → 字段语义。
     */
    private Map<String, CatalogFieldSemanticConfig> fields;

    public String getSemanticDescription() {
        return semanticDescription;
    }

    public void setSemanticDescription(String semanticDescription) {
        this.semanticDescription = semanticDescription;
    }

    /**
     * Returns the stored map itself, not a copy, and null until setFields has been called.
     */
    public Map<String, CatalogFieldSemanticConfig> getFields() {
        return fields;
    }

    public void setFields(Map<String, CatalogFieldSemanticConfig> fields) {
        this.fields = fields;
    }
}
