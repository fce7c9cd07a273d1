/*
 * Accepts any name passed in, since it has no fixed ComponentName of its own.
 */
package com.dornemex.abi.newdashboard.model.components;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 通用组件，兜底：未注册的组件名使用此类，保证解析不丢失
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericComponent extends BaseComponent {

    public GenericComponent(String componentName) {
        super(componentName);
    }
}
