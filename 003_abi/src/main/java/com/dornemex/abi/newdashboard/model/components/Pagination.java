/*
 * Pagination component model that only supplies its component name to BaseComponent.
 */
package com.dornemex.abi.newdashboard.model.components;

/**
 * 分页组件
 */
class Pagination extends BaseComponent {
    public Pagination() {
        super(ComponentName.PAGINATION.getValue());
    }
}
