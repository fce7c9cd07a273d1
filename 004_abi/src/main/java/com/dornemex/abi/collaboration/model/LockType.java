/*
 * Two lock kinds, each carrying a fixed integer code that getValue returns.
 */
package com.dornemex.abi.collaboration.model;

//加锁类型
public enum LockType{

    //隐式锁：指子项被加锁，父项不需要加锁.
    IMPLICIT_LOCK(0),

    //显示锁：指子项和父项都要加锁
    EXPLICIT_LOCK(1);

    private int value;

    LockType(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
