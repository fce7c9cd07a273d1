/*
 * Package-private Dialog component that can be built only from within this package.
 */
package com.dornemex.abi.newdashboard.model.components;

class Dialog extends BaseComponent {
    public Dialog() {
        super(ComponentName.DIALOG.getValue());
    }
}
