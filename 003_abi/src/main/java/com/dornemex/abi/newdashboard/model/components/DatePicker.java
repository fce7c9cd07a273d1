/*
 * Package-private DatePicker component that can be built only from within this package.
 */
package com.dornemex.abi.newdashboard.model.components;

class DatePicker extends BaseComponent {
    public DatePicker() {
        super(ComponentName.DATE_PICKER.getValue());
    }
}
