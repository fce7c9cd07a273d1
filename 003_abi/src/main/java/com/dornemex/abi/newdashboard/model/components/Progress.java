/*
 * Progress bar model that only hands its component name to BaseComponent.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 进度条组件
 */
class Progress extends BaseComponent {
    public Progress() {
        super(ComponentName.PROGRESS.getValue());
    }
}
