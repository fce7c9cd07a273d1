/*
 * Trigger kinds for a push, each stored as a lowercase string value.
 */
package com.dornemex.abi.publish.target.lapp.model;

public enum PushTriggerTypeEnum {
    
    SCHEDULED("scheduled"),
    MANUALLY("manually");
    
    PushTriggerTypeEnum(String value){
        this.value = value;
    }
    
    private String value;

    public String getValue() {
        return value;
    }
    
    /**
     * Matches by exact, case-sensitive value, so an unknown string or null yields null;
     * find("Scheduled") returns null.
     */
    public static PushTriggerTypeEnum find(String value) {
        for(PushTriggerTypeEnum pushTriggerTypeEnum : PushTriggerTypeEnum.values()) {
            if(pushTriggerTypeEnum.getValue().equals(value)) {
                return pushTriggerTypeEnum;
            }
        }
        return null;
    }
    
}
