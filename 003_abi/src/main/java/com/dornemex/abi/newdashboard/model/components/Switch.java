/*
 * Switch toggle model that only passes its component name upward.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 开关组件
 */
class Switch extends BaseComponent {
    public Switch() {
        super(ComponentName.SWITCH.getValue());
    }
}
