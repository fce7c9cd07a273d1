/*
 * Table component model that only hands its name to BaseComponent.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 表格组件
 */
public class Table  extends BaseComponent {
    public Table() {
        super(ComponentName.TABLE.getValue());
    }
}
