/*
 * Button component; it takes its name from BUTTON and adds nothing to BaseComponent.
 */
package com.dornemex.abi.newdashboard.model.components;

public class Button extends BaseComponent {

    public Button() {
        super(ComponentName.BUTTON.getValue());
    }
}
