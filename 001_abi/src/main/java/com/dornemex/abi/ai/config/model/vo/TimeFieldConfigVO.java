/*
 * Configures a time field by adding one nullable flag that marks the default time field.
 */
package com.dornemex.abi.ai.config.model.vo;

public class TimeFieldConfigVO extends BaseFieldConfigVO {
    private Boolean isDefaultTime;

    public Boolean getDefaultTime() {
        return isDefaultTime;
    }

    public void setDefaultTime(Boolean defaultTime) {
        isDefaultTime = defaultTime;
    }
}
