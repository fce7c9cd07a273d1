/*
 * Maps the THEME source type to its string code "1", which getSourceType returns.
 */
package com.dornemex.abi.manage.handler.convertQSHandler.model;

public enum EntityFileSourceTypeEnum {

    THEME("1");

    private String sourceType;

    private EntityFileSourceTypeEnum(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceType() {
        return sourceType;
    }
}
