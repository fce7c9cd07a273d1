/*
 * Permission target kinds with fixed ints: USER is 0 and ROLE is 1.
 */
package com.dornemex.abi.publish.model;

public enum PermTargetType {

    /**用户*/
    USER(0),
    /** 角色 */
    ROLE(1);

    private int value;

    private PermTargetType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
