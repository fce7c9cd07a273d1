package com.dornemex.abi.ai.recall.data.provider.dc.model;

import java.util.List;

/**
 * 数据目录维度成员及其同义词
 */
public class CatalogDimMember {

    private String value;
    private List<String> synonyms;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<String> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<String> synonyms) {
        this.synonyms = synonyms;
    }
}
