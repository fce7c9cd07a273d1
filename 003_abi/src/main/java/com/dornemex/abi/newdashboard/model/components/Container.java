/*
 * Package-private Container component that can be built only from within this package.
 */
package com.dornemex.abi.newdashboard.model.components;

class Container extends BaseComponent {
    public Container() {
        super(ComponentName.CONTAINER.getValue());
    }
}
