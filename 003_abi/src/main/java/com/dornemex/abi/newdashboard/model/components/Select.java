/*
 * Select dropdown model that only hands its name to BaseComponent.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 下拉选择框组件
 */
public class Select extends BaseComponent {
    public Select() {
        super(ComponentName.SELECT.getValue());
    }
}
