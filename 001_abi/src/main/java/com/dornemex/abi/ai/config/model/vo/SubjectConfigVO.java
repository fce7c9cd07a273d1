/*
 * Holds one subject's AI question-answering setup as plain getters and setters: an enable flag,
 * persona and placeholder texts, lists of auth entries, suggestions and global synonyms, and the
 * status, update time and error message of its data profile. No method validates or derives
 * anything; each setter just stores the value it is given.
 */
package com.dornemex.abi.ai.config.model.vo;

import java.util.ArrayList;
import java.util.List;

public class SubjectConfigVO {
    private String id;
    private String subjectId;
    private Boolean enabled;
    private String persona;
    private String placeholder;
    /**
     * The three lists start as empty ArrayLists, so a fresh object returns non-null lists until a
     * setter is handed null. Getters return the live list, so adding to it changes this object.
     */
    private List<SubjectAuthVO> auths = new ArrayList<>();
    private List<SuggestVO> suggests = new ArrayList<>();
    private List<SynonymWordVO> globalSynonyms = new ArrayList<>();
    /**
     * This is a nullable Integer, so an unset status stays null rather than 0.
     */
    private Integer dataProfileStatus;
    /**
     * It is kept as a String, and nothing here parses or checks its format.
     */
    private String dataProfileUpdatedAt;
    private String dataProfileErrorMsg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getPersona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public List<SubjectAuthVO> getAuths() {
        return auths;
    }

    public void setAuths(List<SubjectAuthVO> auths) {
        this.auths = auths;
    }

    public List<SuggestVO> getSuggests() {
        return suggests;
    }

    public void setSuggests(List<SuggestVO> suggests) {
        this.suggests = suggests;
    }

    public List<SynonymWordVO> getGlobalSynonyms() {
        return globalSynonyms;
    }

    public void setGlobalSynonyms(List<SynonymWordVO> globalSynonyms) {
        this.globalSynonyms = globalSynonyms;
    }

    public Integer getDataProfileStatus() {
        return dataProfileStatus;
    }

    public void setDataProfileStatus(Integer dataProfileStatus) {
        this.dataProfileStatus = dataProfileStatus;
    }

    public String getDataProfileUpdatedAt() {
        return dataProfileUpdatedAt;
    }

    public void setDataProfileUpdatedAt(String dataProfileUpdatedAt) {
        this.dataProfileUpdatedAt = dataProfileUpdatedAt;
    }

    public String getDataProfileErrorMsg() {
        return dataProfileErrorMsg;
    }

    public void setDataProfileErrorMsg(String dataProfileErrorMsg) {
        this.dataProfileErrorMsg = dataProfileErrorMsg;
    }
}
