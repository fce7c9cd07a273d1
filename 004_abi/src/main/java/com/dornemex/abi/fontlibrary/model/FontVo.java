/*
 * Font record with an extra flag marking whether it is a preset font.
 */
package com.dornemex.abi.fontlibrary.model;

/**
 * 字体
 */
public class FontVo extends FontEntity {
    private boolean isPreset;

    public void setPreset(boolean preset) {
        isPreset = preset;
    }

    public boolean isPreset() {
        return isPreset;
    }
}
