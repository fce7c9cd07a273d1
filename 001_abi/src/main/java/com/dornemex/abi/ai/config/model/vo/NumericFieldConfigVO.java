/*
 * Carries a numeric field's AI configuration: the inherited base settings plus a list of related
 * field ids, which starts empty rather than null.
 */
package com.dornemex.abi.ai.config.model.vo;

import java.util.ArrayList;
import java.util.List;

public class NumericFieldConfigVO extends BaseFieldConfigVO {

    private List<String> relatedFieldIds = new ArrayList<>();

    public List<String> getRelatedFieldIds() {
        return relatedFieldIds;
    }

    public void setRelatedFieldIds(List<String> relatedFieldIds) {
        this.relatedFieldIds = relatedFieldIds;
    }
}
