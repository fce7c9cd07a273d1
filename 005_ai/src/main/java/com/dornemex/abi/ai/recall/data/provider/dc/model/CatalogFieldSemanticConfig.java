/*
 * Holds the semantic settings of one catalog field: its synonym tags, a description and its
 * dimension member values. The setters store the given lists as they are, so a caller that keeps a
 * reference sees later changes to it.
 */
package com.dornemex.abi.ai.recall.data.provider.dc.model;

import java.io.Serializable;
import java.util.List;

/**
 * DC 目录字段级语义配置。
 */
public class CatalogFieldSemanticConfig implements Serializable {

    /**
     * Keeping this at 1 lets instances serialized earlier still deserialize, as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 字段同义词
     */
    private List<String> synonymTags;
    /**
     * 字段描述
     */
    private String description;
    /**
     * 维度成员值
     */
    private List<CatalogDimMember> dimensionMembers;

    public List<String> getSynonymTags() {
        return synonymTags;
    }

    public void setSynonymTags(List<String> synonymTags) {
        this.synonymTags = synonymTags;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<CatalogDimMember> getDimensionMembers() {
        return dimensionMembers;
    }

    public void setDimensionMembers(List<CatalogDimMember> dimensionMembers) {
        this.dimensionMembers = dimensionMembers;
    }
}
