/*
 * Package-private Checkbox component that can be built only from within this package.
 */
package com.dornemex.abi.newdashboard.model.components;

class Checkbox extends BaseComponent {
    public Checkbox() {
        super(ComponentName.CHECKBOX.getValue());
    }
}
