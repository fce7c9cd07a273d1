/*
 * Form component with no behavior beyond BaseComponent; its name comes from FORM.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 表单组件
 */
public class Form extends BaseComponent {

    public Form() {
        super(ComponentName.FORM.getValue());
    }
}
