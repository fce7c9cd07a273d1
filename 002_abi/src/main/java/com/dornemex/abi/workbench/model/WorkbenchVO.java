/*
 * Shows a workbench in a list using four WorkbenchPO fields (id, name, image path and preset),
 * without owner or times. No conversion between the two classes is done here.
 */
package com.dornemex.abi.workbench.model;

/**
 * One workbench as listed (T_ABI_WB).
 */
public class WorkbenchVO {
    private String workbenchId;
    private String workbenchName;
    private String imagePath;
    /**
     * Reads false unless set, the same default as WorkbenchPO.
     */
    private boolean preset;

    public String getWorkbenchId() {
        return workbenchId;
    }

    public void setWorkbenchId(String workbenchId) {
        this.workbenchId = workbenchId;
    }

    public String getWorkbenchName() {
        return workbenchName;
    }

    public void setWorkbenchName(String workbenchName) {
        this.workbenchName = workbenchName;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }
}
