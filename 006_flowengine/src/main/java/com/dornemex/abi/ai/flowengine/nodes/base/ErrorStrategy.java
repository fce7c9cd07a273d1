/*
 * Maps each strategy to its hyphenated string through getValue; the constants' own names differ
 * from those strings.
 */
package com.dornemex.abi.ai.flowengine.nodes.base;

/**
 * Values of a node's error_strategy: go on along the fail branch, or go on with the node's
 * default values.
 */
public enum ErrorStrategy {
    FAIL_BRANCH("fail-branch"),
    DEFAULT_VALUE("default-value");

    private final String value;

    ErrorStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
