/*
 * A standard word with its synonyms; field configs keep a list of these, and each one keeps its
 * SynonymItemVO entries.
 */
package com.dornemex.abi.ai.config.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 标准词及其同义词条目
 */
public class SynonymWordVO {

    private String id;
    private String standardWord;
    /**
     * Empty, not null, at construction; the getter hands out the live list.
     */
    private List<SynonymItemVO> synonymItems = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStandardWord() {
        return standardWord;
    }

    public void setStandardWord(String standardWord) {
        this.standardWord = standardWord;
    }

    public List<SynonymItemVO> getSynonymItems() {
        return synonymItems;
    }

    public void setSynonymItems(List<SynonymItemVO> synonymItems) {
        this.synonymItems = synonymItems;
    }
}
