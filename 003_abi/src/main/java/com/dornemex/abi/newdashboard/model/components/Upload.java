/*
 * Upload component model that only hands its component name upward.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 上传组件
 */
class Upload extends  BaseComponent {

    public Upload() {
        super(ComponentName.UPLOAD.getValue());
    }
}
