/*
 * Package-private NumberPicker component that can be built only from within this package.
 */
package com.dornemex.abi.newdashboard.model.components;

class NumberPicker extends BaseComponent {
    public NumberPicker() {
        super(ComponentName.NUMBER_PICKER.getValue());
    }
}
