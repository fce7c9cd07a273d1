/*
 * One synonym of a standard word with its own id; SynonymWordVO holds a list of these.
 */
package com.dornemex.abi.ai.config.model.vo;

/**
 * 同义词条目
 */
public class SynonymItemVO {

    private String id;
    private String synonymWord;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSynonymWord() {
        return synonymWord;
    }

    public void setSynonymWord(String synonymWord) {
        this.synonymWord = synonymWord;
    }
}
