/*
 * Package-private GridstackContainer component that can be built only from within this package.
 */
package com.dornemex.abi.newdashboard.model.components;

class GridstackContainer extends BaseComponent {
    public GridstackContainer() {
        super(ComponentName.GRIDSTACKCONTAINER.getValue());
    }
}
