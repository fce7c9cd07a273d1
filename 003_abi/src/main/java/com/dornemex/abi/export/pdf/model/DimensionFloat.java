/*
 * A width and height pair in float, fixed when the object is built.
 */
package com.dornemex.abi.export.pdf.model;

/**
 * 浮点的宽高
 */
public class DimensionFloat {
    private float width;
    private float height;

    public DimensionFloat(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
