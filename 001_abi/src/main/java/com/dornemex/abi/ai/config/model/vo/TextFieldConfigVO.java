/*
 * Extends the base field configuration for text fields with per-member synonym lists, related
 * field ids, an alias for the total row and a flag for dimension vectorizing.
 */
package com.dornemex.abi.ai.config.model.vo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextFieldConfigVO extends BaseFieldConfigVO {

    /**
     * A LinkedHashMap keeps keys in insertion order, so members come back in the order they were
     * added. A map passed to the setter replaces it as given.
     */
    private Map<String, List<SynonymItemVO>> dimMemberSynonyms = new LinkedHashMap<>();

    private List<String> relatedFieldIds = new ArrayList<>();

    private String totalRowAlias;

    /**
     * This is a primitive boolean, so it is false unless set.
     */
    private boolean enableDimVectorize;

    public Map<String, List<SynonymItemVO>> getDimMemberSynonyms() {
        return dimMemberSynonyms;
    }

    public void setDimMemberSynonyms(Map<String, List<SynonymItemVO>> dimMemberSynonyms) {
        this.dimMemberSynonyms = dimMemberSynonyms;
    }

    public List<String> getRelatedFieldIds() {
        return relatedFieldIds;
    }

    public void setRelatedFieldIds(List<String> relatedFieldIds) {
        this.relatedFieldIds = relatedFieldIds;
    }

    public String getTotalRowAlias() {
        return totalRowAlias;
    }

    public void setTotalRowAlias(String totalRowAlias) {
        this.totalRowAlias = totalRowAlias;
    }

    public boolean isEnableDimVectorize() {
        return enableDimVectorize;
    }

    public void setEnableDimVectorize(boolean enableDimVectorize) {
        this.enableDimVectorize = enableDimVectorize;
    }
}
