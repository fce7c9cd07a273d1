/*
 * Tag component model that only passes its component name upward.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 标签组件
 */
class Tag  extends BaseComponent {
    public Tag() {
        super(ComponentName.TAG.getValue());
    }
}
