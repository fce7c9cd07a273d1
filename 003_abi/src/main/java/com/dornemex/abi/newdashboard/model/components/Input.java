/*
 * Input component with no behavior beyond BaseComponent; its name comes from INPUT.
 */
package com.dornemex.abi.newdashboard.model.components;

public class Input extends BaseComponent {

    public Input() {
        super(ComponentName.INPUT.getValue());
    }
}
