/*
 * Names the ways an iteration may treat a failing pass, each paired with the lowercase string used
 * in configuration.
 */
package com.dornemex.abi.ai.flowengine.nodes.iterator;

public enum ErrorHandleMode {

    TERMINATED("terminated"),

    CONTINUE_ON_ERROR("continue-on-error"),

    REMOVE_ABNORMAL_OUTPUT("remove-abnormal-output");

    private final String value;

    ErrorHandleMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
