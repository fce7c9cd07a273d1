/*
 * Holds one export flag, verticalMerged, which stays false until setVerticalMerged is called.
 */
package com.dornemex.abi.export.common.persistence;

public class ExportConfig {
    private boolean verticalMerged;

    public void setVerticalMerged(boolean merged) {
        verticalMerged = merged;
    }

    public boolean isVerticalMerged() {
        return verticalMerged;
    }

}
