/*
 * Each constant carries the handle string that an edge holds, and getValue returns that string
 * rather than the constant name, so FAILED reads as fail-branch.
 */
package com.dornemex.abi.ai.flowengine.runtime.entities;

/**
 * Edge source handles of a node with the fail-branch error strategy: its outgoing edges are
 * labelled with one of these and the run picks the matching one.
 */
public enum FailBranchSourceHandle {
    FAILED("fail-branch"),
    SUCCESS("success-branch");

    private final String value;

    FailBranchSourceHandle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
