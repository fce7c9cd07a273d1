/*
 * Radio button model that only supplies its component name.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 单选框组件
 */
class Radio extends BaseComponent {
    public Radio() {
        super(ComponentName.RADIO.getValue());
    }
}
