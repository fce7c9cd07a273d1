/*
 * Holds a JDK Graphics and a right-to-left flag for chart scripts, with public width and height
 * fields for them to read, and one Context2D cached per graphics.
 */
package com.dornemex.abi.common.jsengine.mock;

import java.awt.Graphics;

/**
 * An HTML canvas as the chart scripts see it, drawing on a JDK Graphics.
 */
public class Canvas {
    public int width;
    public int height;

    private Graphics jdkGraphics;
    private boolean rtl;
    private Context2D context2D;

    public void setJdkGraphics(Graphics jdkGraphics, boolean rtl) {
        this.jdkGraphics = jdkGraphics;
        this.rtl = rtl;
        // Dropping the context makes the next getContext2D build a new one for the new graphics.
        this.context2D = null;
    }

    public Graphics getJdkGraphics() {
        return jdkGraphics;
    }

    public boolean isRtl() {
        return rtl;
    }

    /**
     * The same context is returned until the graphics change, as an HTML canvas does.
     */
    public Context2D getContext2D() {
        if (context2D == null) {
            context2D = new Context2D(this);
        }
        return context2D;
    }
}
