/*
 * Typography component model that only supplies its name to BaseComponent.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 排版组件
 */
class Typography  extends BaseComponent {
    public Typography() {
        super(ComponentName.TYPOGRAPHY.getValue());
    }
}
