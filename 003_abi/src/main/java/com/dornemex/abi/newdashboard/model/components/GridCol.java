/*
 * Package-private grid column component whose wire name is the dotted Grid.Col.
 */
package com.dornemex.abi.newdashboard.model.components;

class GridCol extends BaseComponent {
    public GridCol() {
        super(ComponentName.GRID_COL.getValue());
    }
}
