/*
 * Tab component model that only supplies its name to BaseComponent.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 标签页组件
 */
class Tab extends BaseComponent {
    public Tab() {
        super(ComponentName.TAB.getValue());
    }
}
