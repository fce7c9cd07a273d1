/*
 * Each constant carries the lower-case key used under the sys namespace; getValue returns that
 * key, not the constant name.
 */
package com.dornemex.abi.ai.flowengine.variable;

/**
 * Names of the system variables stored under the "sys" namespace.
 */
public enum SystemVariableKey {
    QUERY("query"),
    CONVERSATION_ID("conversation_id");

    private final String value;

    SystemVariableKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
