/*
 * Package-private grid row component whose wire name is the dotted Grid.Row.
 */
package com.dornemex.abi.newdashboard.model.components;

class GridRow extends BaseComponent {
    public GridRow() {
        super(ComponentName.GRID_ROW.getValue());
    }
}
